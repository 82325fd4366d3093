/*
 * Records a push id already handled, with the millisecond time after which PushManager may drop
 * it.
 */
package com.telvozo.talk.bean;

public class PidBean {

    public String pid;
    // 过期时间
    public long expiryTime;

}
