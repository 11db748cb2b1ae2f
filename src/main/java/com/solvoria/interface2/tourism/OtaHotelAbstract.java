package com.solvoria.interface2.tourism;

import com.solvoria.common.ObjectType;

/** 
 * OTA酒店概要类：与酒店概要相同，对象类型为 E_OTA_Hotel
 * 【接口相关类】
 * */
public class OtaHotelAbstract extends HostelAbstract{
	
	/**
	 * The wire form is HostelAbstract's; only the object type differs.
	 */
	public OtaHotelAbstract(){
		super.setObjectType((byte) ObjectType.E_OTA_Hotel.ordinal());
	}
}
