/*
 * Handles command 272 in send state 8, the state TerminatingAckOkHandler sets after tearing down
 * the session. Every registered listener gets rcvHangUp(1), then the send state returns to 0,
 * where the table accepts new 256 and 257 requests.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.listener.IntercomListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.core.utils.LogUtils;

/**
 * <p>End状态下收到肯定应答: 通知挂断并回到空闲状态.</p>
 */
public final class EndAckOkHandler implements EventListener {

    private final String TAG = "EndAckOkEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i("EndAckOkEvent", "eventHandle(): event info -> " + eventInfo);
        for (IntercomListener listener : CallManager.getInstance().listeners)
            listener.rcvHangUp(1);
        CallManager.getInstance().sendState = 0;
    }
}
