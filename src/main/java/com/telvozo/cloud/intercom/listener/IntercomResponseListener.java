/*
 * Result callback with no payload: onSuccess, or onError with a message.
 */
package com.telvozo.cloud.intercom.listener;

public interface IntercomResponseListener {
    void onSuccess();

    void onError(String errorMessage);
}
