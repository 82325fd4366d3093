/*
 * Door-open result: a message on success, a code plus message on failure.
 */
package com.telvozo.access.interfaces;

public interface TelvozoBluetoothOpenDoorListener {
    void onSuccess(String msg);

    void onFailure(String errorCode, String errorMsg);
}
