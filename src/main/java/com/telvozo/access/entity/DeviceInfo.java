/*
 * Serializable device name and id, where the id getter prepends a fixed prefix.
 */
package com.telvozo.access.entity;

import java.io.Serializable;

public class DeviceInfo implements Serializable {
    final String TELVOZO = "003";
    private String mDeviceName;
    private String mDeviceId;

    /**
     * The prefix is added on every read, not stored: after setDeviceId("1234") this returns
     * "0031234", and with no id set it returns "003null".
     */
    public String getDeviceId() {
        return TELVOZO + mDeviceId;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceId(String mDeviceId) {
        this.mDeviceId = mDeviceId;
    }

    public void setDeviceName(String mDeviceName) {
        this.mDeviceName = mDeviceName;
    }
}
