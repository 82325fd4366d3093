/*
 * Holds Android permission name strings as static fields, so callers can refer to them by short
 * names instead of repeating the full identifiers.
 */
package com.lantavia.alife.baseActivity;

public class Permission  {
    public static String INTERNET = "android.permission.INTERNET";
    /**
     * WRITE stands for the external storage write permission, although its name leaves out the
     * storage part.
     */
    public static String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    public static String ACCESS_NETWORK_STATE= "android.permission.ACCESS_NETWORK_STATE";
    public static String CALL_PHONE= "android.permission.CALL_PHONE";
    public static String RECORD_AUDIO= "android.permission.RECORD_AUDIO";
    public static String CAMERA="android.permission.CAMERA";
    public static String READ_PHONE_STATE="android.permission.READ_PHONE_STATE";//读取电话状态

    public static String READ_SMS="android.permission.READ_SMS";//读取短信
    public static String WRITE_CONTACTS="android.permission.WRITE_CONTACTS";//写入联系人的权限
    public static String SET_ORIENTATION="android.permission.SET_ORIENTATION";//设置屏幕方向的权限
}
