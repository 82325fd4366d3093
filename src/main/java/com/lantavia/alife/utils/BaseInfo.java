/*
 * Holds the numeric status and the error message of a server reply.
 */
package com.lantavia.alife.utils;

/**
 * 服务器返回的状态信息
 */
public class BaseInfo {

	private int status;

	private String errmsg;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setErrmsg(String errmsg) {
		this.errmsg = errmsg;
	}
}
