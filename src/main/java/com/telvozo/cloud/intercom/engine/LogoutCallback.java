/*
 * Handles the logout result: success notifies the IntercomResponseListener and then stops
 * HeartbeatService through HttpPostUtil.context, and an error only forwards the message.
 */
package com.telvozo.cloud.intercom.engine;

import android.content.Intent;

import com.telvozo.cloud.intercom.listener.IntercomResponseListener;
import com.telvozo.cloud.intercom.listener.JsonResponseListener;
import com.telvozo.cloud.intercom.service.HeartbeatService;
import com.telvozo.core.utils.LogUtils;

public final class LogoutCallback implements JsonResponseListener {
    final IntercomResponseListener listener;

    public LogoutCallback(IntercomResponseListener listener) {
        this.listener = listener;
    }

    @Override
    public final void onError(String e) {
        listener.onError(e);
        LogUtils.e("HttpPostUtil", "logoutError:" + e);

    }

    @Override
    public final void onSuccess(String response) {
        // The body is not parsed; any 200 answer counts as a completed logout.
        listener.onSuccess();
        Intent intent = new Intent(HttpPostUtil.context, HeartbeatService.class);
        HttpPostUtil.context.stopService(intent);
        LogUtils.e("HttpPostUtil", "logoutSuccess:" + response);
    }
}
