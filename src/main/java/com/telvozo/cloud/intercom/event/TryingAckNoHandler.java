/*
 * Handles command 274 in send state 1 after stopping timer A. A request is passed on as a 274
 * message with the state left at 1. Any other event moves to state 6 and creates a 272 send event,
 * which the table routes to TerminatingAckOkHandler in that state.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * <p>Trying状态下收到否定应答的处理函数.</p>
 */
public final class TryingAckNoHandler implements EventListener {

    private final String TAG = "TryingAckNoEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i("TryingAckNoEvent", "eventHandle(): event info -> " + eventInfo);
        CallManager.getInstance().stopTimerA();
        if (eventInfo.isRequest) {
            String sdp = CallManager.getInstance().wrapNormalSdp(eventInfo.from, eventInfo.to, eventInfo.rid);
            ClientManager.getInstance().queueIoCtrl((short) 274, sdp);
            LogUtils.i("TryingAckNoEvent", "eventHandle(): result = 0");
        } else {
            CallManager.getInstance().sendState = 6;
            CallManager.getInstance().createNewSendEvent(272);
        }
    }
}
