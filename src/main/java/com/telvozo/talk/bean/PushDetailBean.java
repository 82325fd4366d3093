package com.telvozo.talk.bean;

/**
 * pid and validTime decide whether a push is acted on; cmd chooses the action.
 */
public class PushDetailBean {

    public String alert;// 推送alert
    public PushArgBean arg;// 推送device arg
    public String device;// 推送device
    public String pid;// 推送pid
    public int cmd;// 推送标志	18-呼叫   19-取消
    public int validTime;// 有效时长（秒）

}
