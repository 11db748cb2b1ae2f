package com.solvoria.common;

/**
 * Lifecycle state of an object: just created, fee overdue, or normal.
 */
public enum ObjectStatus {
	E_NEW,			//!< the object is created.
	E_ARREARAGE,	//!< Fee is overdue.
	E_NORMAL		//! >normal state, have not been deleted.
}
