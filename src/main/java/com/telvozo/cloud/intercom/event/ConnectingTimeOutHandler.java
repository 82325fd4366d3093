/*
 * Handles command 512 in send state 4: timer A is stopped and listeners get answer-ack result 3.
 * The send state stays at 4, unlike the ack-ok path, which moves it to 5.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.core.utils.LogUtils;

/**
 * <p>Connecting状态下超时的处理函数.</p>
 */
public final class ConnectingTimeOutHandler implements EventListener {

    private final String TAG = "ConnectingTimeOutEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i("ConnectingTimeOutEvent", "eventHandle(): event info -> " + eventInfo);
        CallManager.getInstance().stopTimerA();
        CallManager.getInstance().notifyAnswerAck(3);//超时
    }
}
