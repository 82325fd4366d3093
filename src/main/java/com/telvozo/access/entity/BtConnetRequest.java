/*
 * Carries one request to connect to or disconnect from a Bluetooth address; the constructor leaves
 * mIsClick at its default false.
 */
package com.telvozo.access.entity;

public class BtConnetRequest {
    //请求连接的蓝牙地址
    public String mDeviceAddr;

    //请求类型;0外接调用，1内部调用，2用于蓝牙注册,5用于门禁按钮
    public byte mRequsetType;

    //请求标识;true:请求连接，false:请求断开
    public boolean mIsClick;

    public BtConnetRequest(String mDeviceAddr, byte mRequsetType) {
        this.mDeviceAddr = mDeviceAddr;
        this.mRequsetType = mRequsetType;
    }
}
