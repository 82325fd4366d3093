package com.telvozo.talk.bean;

/**
 * Call arguments of a push; copied into EventInfo when cmd is 18.
 */
public class PushArgBean {

    public String caller;// 呼叫邻居ID
    public String deviceNo;// 被叫ID
    public String callId;// 对讲id
    public String deviceMark;// 呼出获取的设备标识
    public String sn;// 单元
    public String neighStructure;// 邻居门牌号
    public String neighNo;// 邻居编号
    public int timeOut;// 呼出超时时间
}
