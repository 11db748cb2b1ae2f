/*
 * Four permission kinds; declaration order fixes each one's ordinal.
 */
package com.solvoria.common;

public enum Permission {
	E_PERMISSION_CREATE,
	E_PERMISSION_RETRIEVE,
	E_PERMISSION_UPDATE,
	E_PERMISSION_DELETE
}
