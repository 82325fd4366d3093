/*
 * Stand-in for Baidu location SDK's BDLocation: a device fix from Android's LocationManager, given as
 * the device reports it. Reverse geocoding is Baidu's server: the address is empty and there are no POIs.
 */
package com.baidu.location;

import android.location.Location;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BDLocation {
    private final Location fix;

    BDLocation(Location fix) {
        this.fix = fix;
    }

    public double getLatitude() {
        return fix.getLatitude();
    }

    public double getLongitude() {
        return fix.getLongitude();
    }

    public double getAltitude() {
        return fix.getAltitude();
    }

    public float getSpeed() {
        return fix.getSpeed();
    }

    /**
     * This stub always returns null, whereas the Baidu SDK reports a floor for indoor fixes, so
     * indoor results never show up here.
     */
    public String getFloor() {
        return null;
    }

    public String getTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
    }

    public String getLocationID() {
        return "";
    }

    public String getNetworkLocationType() {
        return null;
    }

    public String getCountry() {
        return "";
    }

    public String getCountryCode() {
        return "";
    }

    public String getProvince() {
        return "";
    }

    public String getCity() {
        return "";
    }

    public String getDistrict() {
        return "";
    }

    public String getStreet() {
        return "";
    }

    public String getStreetNumber() {
        return "";
    }

    public String getCityCode() {
        return "";
    }

    public String getAdCode() {
        return "";
    }

    public String getLocationDescribe() {
        return "";
    }

    public List<Poi> getPoiList() {
        return new ArrayList<Poi>();
    }
}
