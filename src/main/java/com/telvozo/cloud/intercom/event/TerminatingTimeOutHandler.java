/*
 * Handles command 512 in send state 6: timer A is stopped, the state is set to 6 again and a new
 * 272 send event is created. A 272 in state 6 is routed to TerminatingAckOkHandler, so a timed-out
 * teardown still completes.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.core.utils.LogUtils;

/**
 * <p>挂断时的超时处理函数.</p>
 */
public final class TerminatingTimeOutHandler implements EventListener {

    private final String TAG = "TerminatingTimeOutEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i("TerminatingTimeOutEvent", "eventHandle(): event info -> " + eventInfo);
        CallManager.getInstance().stopTimerA();
        CallManager.getInstance().sendState = 6;
        CallManager.getInstance().createNewSendEvent(272);
    }
}
