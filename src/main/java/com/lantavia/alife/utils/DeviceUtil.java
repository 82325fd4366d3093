/*
 * Reads the app's version code and name from its own PackageInfo, and the phone's device ID. Each
 * returns 0 or an empty string instead of throwing.
 */
package com.lantavia.alife.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class DeviceUtil {

	/**
	 * 获取已安装应用的版本号
	 */
	public static int getAppVersionCode(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? 0 : info.versionCode;
	}

	/**
	 * 获取已安装应用的版本名称
	 */
	public static String getAppVersionName(Context context) {
		PackageInfo info = getPackageInfo(context);
		return info == null ? "" : info.versionName;
	}

	/**
	 * 获取设备IMEI号，没有时返回空串
	 */
	public static String getIMEI(Context context) {
		String imei = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// This call needs the phone-state permission; a SecurityException is caught, and the
			// method then returns an empty string.
			imei = tm.getDeviceId();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
		return imei == null ? "" : imei;
	}

	private static PackageInfo getPackageInfo(Context context) {
		try {
			// Flag 0 asks for the basic fields only, which is enough for versionCode and
			// versionName.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return null;
		}
	}
}
