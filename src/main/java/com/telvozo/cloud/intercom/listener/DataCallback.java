/*
 * Callback that receives a raw byte array from whatever invokes it.
 */
package com.telvozo.cloud.intercom.listener;

public interface DataCallback {

    void callBack(byte[] data);

}
