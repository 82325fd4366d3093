/*
 * Handles command 512 in send state 1: timer A is stopped and the state drops straight back to 0
 * without sending any teardown message. Each listener's onError then receives the string "0".
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.listener.IntercomListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.core.utils.LogUtils;

/**
 * <p>Trying状态下超时的处理函数.</p>
 */
public final class TryingTimeOutHandler implements EventListener {

    private final String TAG = "TryingTimeOutEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i("TryingTimeOutEvent", "eventHandle(): event info -> " + eventInfo);
        CallManager.getInstance().stopTimerA();
        CallManager.getInstance().sendState = 0;
        for (IntercomListener listener : CallManager.getInstance().listeners)
            listener.onError("0");
    }
}
