/*
 * Groups integer error codes by range: 3–5 for rejections, 100–105 for lost connections, 200–202
 * for server and hotspot start, 305–306 for joining Wi-Fi, 501–504 for IP and P2P setup, and 600
 * for band support.
 */
package com.brivanix.sdk.api;

public interface DmErrorCode {

	/**
	 * The interface holds only constants, which callers read as DmErrorCode.X or inherit by
	 * implementing it.
	 */
	public static final int ERROR_EXCEEDED_REJECTED = 5;
	public static final int ERROR_MANUAL_REJECTED = 3;
	public static final int ERROR_TIMED_OUT_REJECTED = 4;

	public static final int ERROR_SOCKET_BROKEN = 100;
	public static final int ERROR_MISS_HEART_BEAT = 101;
	public static final int ERROR_EVICTED = 102;
	public static final int ERROR_HOST_LOGOUT = 103;
	public static final int ERROR_IP_CHANGED = 104;
	public static final int ERROR_HOST_UNREACH = 105;

	public static final int ERROR_SERVER_NOT_STARTED = 200;
	public static final int ERROR_HOTSPOT_FAILED = 201;
	public static final int ERROR_HOTSPOT_EXCEPTION = 202;

	public static final int ERROR_WPA_FAILURE = 305;
	public static final int ERROR_WIFI_JOIN_FAILED = 306;

	public static final int ERROR_BAND_NOT_SUPPORT = 600;

	public static final int ERROR_IP_GET_FAILED = 501;
	public static final int ERROR_P2P_CONNECT_FAILED = 502;
	public static final int ERROR_P2P_CONNECT_TIMEOUT = 503;
	public static final int ERROR_P2P_CREATE_FAILED = 504;

}
