/*
 * Checked exception for the HTTP layer whose code tells callers the kind of failure; its codes
 * equal HttpConstant's 9002 to 9005.
 */
package com.lantavia.alife.utils;

public class SHTException extends Exception{
	/**
	 * Stays -1 unless the (message, code) constructor is used.
	 */
	private int code = -1;
	
	public static final int E_PARAMETER = 9002;// POST 参数错误
	
	public static final int E_HTTP = 9003;// HTTP 请求错误
	
	public static final int E_JSON = 9004;// JSON解析错误
	
	public static final int E_SQL = 9005;// SQL错误
	
	private static final long serialVersionUID = -766925913950371724L;

	public SHTException(){
		super();
	}
	
	public SHTException(String message){
		super(message);
	}
	
	public SHTException(String message,int code){
		super(message);
		this.code = code;
	}
	
	public SHTException(String message,Throwable cause){
		super(message,cause);
	}
	
	public SHTException(Throwable cause){
		super(cause);
	}
	
	public int getCode(){
		return code;
	}
}
