/*
 * Reacts to a ConnectingAckNoEvent by stopping timer A on the shared CallManager singleton and
 * then passing code 2 to notifyAnswerAck. It does this the same way every time, without looking at
 * anything in the event.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.core.utils.LogUtils;

public final class ConnectingAckNoEventListener implements EventListener {

    private final String eventName = "ConnectingAckNoEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {

        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);

        // 停止定时器
        CallManager.getInstance().stopTimerA();
        CallManager.getInstance().notifyAnswerAck(2);
    }

}
