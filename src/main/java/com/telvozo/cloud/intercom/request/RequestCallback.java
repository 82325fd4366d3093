package com.telvozo.cloud.intercom.request;

/**
 * 请求回调接口
 */
public interface RequestCallback {

    /**
     * 回调函数 请求成功
     */
    void onSuccess(String response);

    /**
     * 回调函数 请求失败
     */
    void onFail(int httpStatus);

    /**
     * 回调函数 请求cookie失效
     */
    void onCookieExpired();

}
