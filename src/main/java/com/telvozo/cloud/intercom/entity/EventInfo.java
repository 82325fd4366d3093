/*
 * Carries the details of one event as public fields, with no behaviour beyond toString. Because it
 * is Serializable, it can be stored with BaseUtils.saveObject and read back with loadObject. No
 * serialVersionUID is declared, so adding, removing or retyping fields changes the default one;
 * files saved earlier then fail to load, which loadObject reports as null.
 */
package com.telvozo.cloud.intercom.entity;

import java.io.Serializable;

/**
 * socket长连接协议事件详情bean
 */
public class EventInfo implements Serializable {

    public int cmdType;

    /**
     * Every new instance starts with 4 here until a caller overwrites it.
     */
    public int machineType = 4;

    public boolean isRequest;

    public int eventType;

    public String cid;

    public String rid;

    public String from;

    public String to;

    public String did;

    public int videoOpen;

    public boolean cameraOnline;

    public String reason;

    public long accountId;

    public String deviceMark;

    public String sn;

    public int channel;

    public String deviceName;

    public int timeOut;

    public int runTime;

    public String deviceNo;

    public String houseNo;

    public String neighStructure;

    public String neighNo;

    @Override
    public String toString() {
        // Lists all fields in declaration order, with string fields in single quotes, so a null
        // string prints as 'null'.
        final StringBuilder sb = new StringBuilder("EventInfo{");
        sb.append("cmdType=").append(cmdType);
        sb.append(", machineType=").append(machineType);
        sb.append(", isRequest=").append(isRequest);
        sb.append(", eventType=").append(eventType);
        sb.append(", cid='").append(cid).append('\'');
        sb.append(", rid='").append(rid).append('\'');
        sb.append(", from='").append(from).append('\'');
        sb.append(", to='").append(to).append('\'');
        sb.append(", did='").append(did).append('\'');
        sb.append(", videoOpen=").append(videoOpen);
        sb.append(", cameraOnline=").append(cameraOnline);
        sb.append(", reason='").append(reason).append('\'');
        sb.append(", accountId=").append(accountId);
        sb.append(", deviceMark='").append(deviceMark).append('\'');
        sb.append(", sn='").append(sn).append('\'');
        sb.append(", channel=").append(channel);
        sb.append(", deviceName='").append(deviceName).append('\'');
        sb.append(", timeOut=").append(timeOut);
        sb.append(", runTime=").append(runTime);
        sb.append(", deviceNo='").append(deviceNo).append('\'');
        sb.append(", houseNo='").append(houseNo).append('\'');
        sb.append(", neighStructure='").append(neighStructure).append('\'');
        sb.append(", neighNo='").append(neighNo).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
