/*
 * Stand-in for Baidu location SDK's LocationClientOption. The device stand-in uses the mode and the
 * scan span; coordinate type, timeout, address and POI options are taken and not used (fixes are given
 * as the device reports them).
 */
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy, Battery_Saving, Device_Sensors
    }

    LocationMode mode = LocationMode.Hight_Accuracy;
    int scanSpan;

    public void setLocationMode(LocationMode mode) {
        this.mode = mode;
    }

    public void setCoorType(String coorType) {
    }

    public void setTimeOut(int timeOut) {
    }

    public void setIsNeedLocationPoiList(boolean needPoiList) {
    }

    public void setIsNeedAddress(boolean needAddress) {
    }

    /** under 1000 ms: one fix, else a fix each scanSpan ms */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }
}
