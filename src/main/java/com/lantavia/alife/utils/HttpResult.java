/*
 * Carries one request's outcome from HttpManager to callers. It holds a status that stays 0 unless
 * a helper sets another code, a localized error message, the raw JSON text and a parsed BaseInfo
 * in info. Three untyped slots vary by call; checkVersion uses them for the install URL, changelog
 * and update flag. Being Serializable, it serializes only if every stored object is serializable
 * too.
 */
package com.lantavia.alife.utils;

import java.io.Serializable;

public class HttpResult implements Serializable {

	private int status  = 0;

	private  String  errorMsg;
	

	// HTTP响应--返回的对象，建议使用它
	private Object resultObject  = null;

	// HTTP响应--返回的对象，建议使用它
	private Object resultObject2  = null;
	
	/**
	 * checkVersion stores a Boolean here, true when the server reports a newer version.
	 */
	private Object resultObject3  = null;

	// HTTP响应--返回的对象，尽量少用,使用resultObj
	private Object info  = null;

	// HTTP响应--json格式的原始数据
	private String jsonData  = null;

	private int intDate;

	public Object getInfo() {
		return info;
	}

	public void setInfo(Object info) {
		this.info = info;
	}

	public String getJsonData() {
		return jsonData;
	}

	public void setJsonData(String jsonData) {
		this.jsonData = jsonData;
	}

	public Object getResultObject2() {
		return resultObject2;
	}

	public Object getResultObject3() {
		return resultObject3;
	}

	public void setResultObject3(Object object3) {
		this.resultObject3 = object3;
	}

	public void setResultObject2(Object object2) {
		this.resultObject2 = object2;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public Object getResultObject() {
		return resultObject;
	}

	public void setResultObject(Object resultObject) {
		this.resultObject = resultObject;
	}

	public int getIntDate() {
		return intDate;
	}

	public void setIntDate(int intDate) {
		this.intDate = intDate;
	}

}
