/*
 * Holds one Bluetooth LE scan result: address, name and device are public fields, while scan id
 * and signal strength go through accessors.
 */
package com.telvozo.access.entity;

import android.bluetooth.BluetoothDevice;

public class BleScanInfo {
    private byte scanId;
    public String address;
    public String name;
    public BluetoothDevice device;
    private int rssi;
    public int getRssi() {
        return rssi;
    }

    public byte getScanId() {
        return scanId;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public void setScanId(byte scanId) {
        this.scanId = scanId;
    }
}
