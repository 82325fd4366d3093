/*
 * Holds one device's id, number, mark, name, neighbourhood number, opened state and sn as plain
 * public fields.
 */
package com.telvozo.cloud.intercom.entity;

/**
 * <p>描述：室外机信息
 */
public class IntercomMonitorBean {

    public long deviceId;

    public String deviceNo;

    public String deviceMark;

    public String deviceName;

    public String neighNo;

    public int isOpened;

    public String sn;

}
