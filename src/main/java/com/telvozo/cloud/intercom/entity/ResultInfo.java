/*
 * Pairs a numeric result code with a message.
 */
package com.telvozo.cloud.intercom.entity;

public final class ResultInfo {
    public int code;
    public String message;

}
