package com.solvoria.common;

/**
 * Hostel kind. E_OTHER means the owner chose not to make it public.
 */
public enum HostelCategory {
	E_OTHER,					//!< 不想公布
	E_STYLE,			//!< 特色
	E_NONGJIAYUAN		//!< 农家园
}
