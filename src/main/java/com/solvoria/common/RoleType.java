package com.solvoria.common;

/**
 * Account role: tourist, shop owner or system administrator.
 */
public enum RoleType {
	E_Role_Tourist,	//!< 游客
	E_Role_Owner,	//!< 网店老板
	E_Role_Admin	//!< 系统管理员
}
