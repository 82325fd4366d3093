/*
 * Holds the shared constants for the HTTP layer. These are server address parts, the status and
 * error codes stored into results, the JSON key names, and folder paths under external storage.
 * The folder helpers append a subfolder to that storage root.
 */
package com.lantavia.alife.utils;

import android.os.Environment;

public class HttpConstant {
	public static final boolean isTest = false;

	// 本机测试
	public static final boolean isLocalTest = false;
	public static final String SERVER_IP = "app.homeportal.example";
	public static final String SERVER_PORT = "8080";
	public static final int HTTP_RESULT = 10000;

	/**
	 * Value of the reply's status field that HttpManager treats as success; any other value makes
	 * it read errmsg as well.
	 */
	public static final int HTTP_SUCCESS = 0;
	public static final int HTTP_UNLOGIN = 2;
	public static final String HTTP = "http://";

	/**
	 * Built at class load by joining the scheme prefix, host, path and client type, so the query
	 * ends in type=1; HttpManager.checkVersion fetches it with GET.
	 */
	public static final String VERSION_DETECTION_URL = HTTP + "homeportal.example"
			+ "/a/inter/common/checkAPP?token=YOUR_TOKEN&type=" + HttpConstant.clienttype;

	/**
	 * Codes 9000 to 9006 are written into HttpResult status by HttpManager's error helpers; 9002
	 * to 9005 match the codes in SHTException.
	 */
	public static final int ERROR_NET_NOT_CONNECTEED = 9000;

	public static final int ERROR_OTHER = 9001;

	public static final int ERROR_SEND_PARAM = 9002;// POST 参数错误

	public static final int ERROR_HTTP_EXCEPTION = 9003;// HTTP 请求错误

	public static final int ERROR_JSON_EXCEPTION = 9004;// JSON解析错误

	public static final int ERROR_SQL_EXCEPTION = 9005;// SQL错误

	public static final int ERROR_NO_LOGIN = 9006;// 未登录错误

	public static final String KEY_RES_MSG = "errmsg";

	public static final String KEY_RES_STATUS = "status";

	public static String parameter_lng = "lng";

	public static String parameter_lat = "lat";

	public static String parameter_range = "range";

	/**
	 * http安卓客户端
	 */
	public static final String clienttype = "1";

	/**
	 * 文件夹和文件
	 */
	public static final String PAHT_ROOT = android.os.Environment
			.getExternalStorageDirectory() + "/nalife";

	/**
	 * 获取需要下载的文件夹路径
	 */
	public String GetDownLoadFolder() {
		// PAHT_ROOT is computed once at class load, so each result is that root plus
		// /nalife/download/. The trailing slash lets a file name be appended directly; this one is
		// an instance method, unlike the two below.
		StringBuilder bulder = new StringBuilder(PAHT_ROOT);
		bulder.append("/download/");
		return bulder.toString();
	}

	/**
	 * 获取程序崩溃信息存储文件夹
	 */
	public static String GetCrashInfosFolder() {
		StringBuilder bulder = new StringBuilder(PAHT_ROOT);
		bulder.append("/CrashInfos/");
		return bulder.toString();
	}

	/**
	 * 获取Logcat日志存储文件夹
	 */
	public static String GetLogCatFolder() {
		StringBuilder bulder = new StringBuilder(PAHT_ROOT);
		bulder.append("/logCat/");
		return bulder.toString();
	}

}
