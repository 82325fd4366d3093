/*
 * Serializable record of one gate device: its id, its name, its Bluetooth MAC address and its
 * signal strength.
 */
package com.telvozo.access.entity;

import java.io.Serializable;

/**
 * 门禁（闸机）设备信息
 */
public class TelvozoGateInfo implements Serializable {
    private String mId;
    private String mName;
    private String mMacAddress;
    /**
     * Received signal strength (RSSI) of the device, normally a negative dBm value; it has only a
     * setter.
     */
    private int mRssi;

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public void setMacAddress(String macAddress) {
        this.mMacAddress = macAddress;
    }

    public void setRssi(int rssi) {
        this.mRssi = rssi;
    }
}
