/*
 * Reports whether the device has a usable network by asking the system ConnectivityManager about
 * its active network.
 */
package com.lantavia.alife.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkTool {

	
	/**
	 * 是否有网
	 * @param context
	 * @return				成功true/失败false
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean flag = false;
		ConnectivityManager connectivitymanager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivitymanager != null) {
			NetworkInfo networkinfo = connectivitymanager
					.getActiveNetworkInfo();
			// True only when an active network exists, is available, is connected and is in state
			// CONNECTED; any missing piece leaves the flag false.
			if (networkinfo != null && networkinfo.isAvailable()) {
				if (networkinfo == null || !networkinfo.isConnected()) {
					flag = false;
				} else if (networkinfo.getState() == NetworkInfo.State.CONNECTED) {
					flag = true;
				}
			}
		}
		return flag;
	}
	
}
