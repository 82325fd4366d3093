/*
 * Receives the outcome of a protocol exchange: body bytes on success, or a result code on failure.
 */
package com.telvozo.cloud.intercom.connect;

public interface ProtocolCallback {
    void onSuccess(byte[] data);

    void onFail(int resultCode);
}
