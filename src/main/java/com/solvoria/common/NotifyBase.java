/*
 * Notification base that adds no fields beyond MessageBase's 20-byte header.
 */
package com.solvoria.common;

public abstract class NotifyBase extends MessageBase {
	
}
