/*
 * Request base that adds no fields beyond MessageBase's 20-byte header.
 */
package com.solvoria.common;

public abstract class RequestBase extends MessageBase {
	
}
