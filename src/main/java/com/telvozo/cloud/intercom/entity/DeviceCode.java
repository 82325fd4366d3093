/*
 * Pairs a display name with a short numeric code.
 */
package com.telvozo.cloud.intercom.entity;

public final class DeviceCode {

    public String name;

    public short code;

}
