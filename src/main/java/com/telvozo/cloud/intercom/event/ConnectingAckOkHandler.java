/*
 * Reacts to command 272 while the send state is 4: the timer A wait is cancelled, the state
 * advances to 5 and listeners get answer-ack result 1.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.core.utils.LogUtils;

/**
 * <p>Connecting状态下收到肯定应答的处理函数.</p>
 */
public final class ConnectingAckOkHandler implements EventListener {

    private final String TAG = "ConnectingAckOkEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i("ConnectingAckOkEvent", "eventHandle(): event info -> " + eventInfo);
        CallManager.getInstance().stopTimerA();
        // State 5 is the state whose table rows hold the StreamRunning handlers.
        CallManager.getInstance().sendState = 5;
        CallManager.getInstance().notifyAnswerAck(1);//成功
    }
}
