/*
 * Result callback delivering a JSON string; onSuccess may throw JSONException.
 */
package com.telvozo.cloud.intercom.listener;

import org.json.JSONException;

public interface JsonResponseListener {
    void onSuccess(String jsonString) throws JSONException;

    void onError(String errorMessage);
}
