package com.solvoria.common;

/**
 * Object kinds. SearchItem.merge combines two items only when their kinds are equal.
 */
public enum ObjectType {
	E_Hostel ,				//!< 客栈-> may more than one <客栈，农家园，餐饮>
	E_OTA_Hotel ,			//!< OTA酒店
	E_ScenicSpot ,			//!< 景区
	E_Specialty,			//!< 特产名店
	E_TicketAgent,			//!< 订票代理
	E_SceneryTicket,		//!< 景区门票
	E_Role,					//!< 角色信息.
	E_Dealer,				//!< 修车补胎
	E_Other			//!< others.
}
