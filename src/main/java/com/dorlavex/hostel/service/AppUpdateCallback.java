package com.dorlavex.hostel.service;

public abstract class AppUpdateCallback {
	// update(): 0: 未检测到更新或检测失败, 1: 检测到新的次版本, 2: 检测到新的主版本
	// complete():true: 成功下载新版本, false:下载失败
	
	public abstract void update(int urgent);
	public abstract void complete(boolean result);
}
