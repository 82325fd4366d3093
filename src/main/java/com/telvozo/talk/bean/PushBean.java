/*
 * Top-level object Gson fills from push JSON; its aps object carries the push details.
 */
package com.telvozo.talk.bean;

public class PushBean {

    public PushDetailBean aps;//推送详情
}
