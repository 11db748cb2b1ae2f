/*
 * Compile-time constants shared across the server: protocol version, length and distance limits,
 * server-status timing, user states, MINA codec and socket settings, and embedded ActiveMQ broker
 * settings. Static final primitives and strings are inlined into the classes that use them when
 * those classes compile, so changing a value here requires recompiling every class that reads it.
 */
package com.solvoria.common;

public final class Config {

	public final static String APIKEY = "YOUR_API_KEY";
	public final static String MY_REFID = "#refid=YOUR_REFID"; 
	
	public final static String ADMIN_NAME = "逍遥掌门";
	/**
	 * 手机软件版本：3.0.0
	 */
	public final static String PHONE_SOFT_VERSION = "3.0.0";
	
	public final static int MIN_PASSWORD_LENGTH = 6;
	
	/**
	 * 单位：米
	 */
	public final static int MAX_DISTANCE_METERS_DELTA = 20;
	
	public final static long 	TOUR_SERVER_ID = 0x1234;
	public final static int 	TOUR_SERVER_CAPABILITY = 5000; 	//Max User Count
	public final static byte	SERVER_LOSTING_MAX_CNT = 3;	//Max number of lost server status reports	
	/**
	 * The reporting interval and the lost interval are both 9 * 60 = 540 seconds.
	 */
	public final static int		SERVER_STATUS_REPORTING_INTERVAL_IN_SEC = 9 * 60; //interval of reporting server's status.
	public final static int		SERVER_LOSTING_INTERVAL_IN_SEC = 9 * 60; //if no status report after this interval, then the server is offline.
	
	public final static int NOT_INITIALIZED = -1;
	
	public final static byte USER_STATUS_OFFLINE = 0;
	public final static byte USER_STATUS_ONLINE = 1;
	public final static byte USER_STATUS_LOGGING = 2;
	/**
	 * The heartbeat interval also works out to 540 seconds.
	 */
	public final static int HEART_BEAT_INTERVAL_IN_SEC = 9 * 60;
	
	public final static int USER_TTL = 3;
	public final static int	JPA_MAX_STRING_LENGTH = 500;	//maximum String's length in java persistence property.
	
	public final static String MINA_CODEC_CHARSET = "UTF-8";
	public final static int MINA_EXPAND_THRESH_HOLD = 512;
	public final static int MINA_INIT_DECODE_BUFF_SIZE = 1024;
	public final static int MINA_SESSION_READBUFF_SIZE = 2048;	
	public final static int MINA_SERVER_PORT = 30000;
	
	public final static String AMQ_BROKER_NAME = "geoEmbeddedAMQ";
	/**
	 * The broker URL, the connector and AMQ_SERVER_PORT each hold port 61616 separately, so a port
	 * change must update all three.
	 */
	public final static String AMQ_BROKER_URL = "tcp://localhost:61616";
	public final static String AMQ_AUTH_USERNAME = "amdin";
	public final static String AMQ_AUTH_PASSWORD = "CHANGE_ME";
	public final static String AMQ_AUTH_GROUPS_ADMINS = "admins";
	public final static String AMQ_AUTH_GROUPS_GUESTS = "guests";
	public final static int AMQ_SERVER_PORT = 61616;				
	public final static String AMQ_BROKER_CONNECTOR_TCP = "tcp://localhost:61616";
	public final static boolean AMQ_IN_SAME_JVM = true;
	public final static boolean AMQ_USE_JMX_ENABLED = false;
	public final static boolean AMQ_PERSISTENT_ENABLED = false;
	public final static boolean AMQ_SESSION_IN_TRANSACT = false;
	public final static int AllianceID = 5739;
	public final static int SID = 146668;
	
	public final static boolean reportStatus = true;
	
	public final static int MAX_ROW_ONCE = 20;
	
	/**
	 * LocationIndex puts this prefix at the start of its error log lines.
	 */
	public final static String ERROR_STRING = "@ERROR#";

}
