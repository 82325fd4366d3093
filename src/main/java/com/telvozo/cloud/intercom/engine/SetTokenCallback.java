/*
 * Receives the result of the push-token upload sent by LoginCallback; both outcomes are only
 * logged, and nothing is passed on or retried.
 */
package com.telvozo.cloud.intercom.engine;

import com.telvozo.cloud.intercom.listener.JsonResponseListener;
import com.telvozo.core.utils.LogUtils;

final class SetTokenCallback implements JsonResponseListener {
    SetTokenCallback() {
    }

    @Override
    public final void onError(String e) {
        LogUtils.e("HttpPostUtil", "setTokenerror:" + e);

    }

    @Override
    public final void onSuccess(String json) {
        LogUtils.i("HttpPostUtil", "setTokenSuccess:" + json);
    }
}
