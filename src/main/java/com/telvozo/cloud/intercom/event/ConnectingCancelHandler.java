/*
 * Handles command 261 in send state 4. Both branches stop timer A and leave the send state at 6,
 * the state whose table rows hold the Terminating handlers. A request is sent on as a 261 message
 * with an empty reason and guarded by startTimerA(100). Any other event is answered with a 272
 * message, and a follow-up 272 send event is created at once, which the table routes to
 * TerminatingAckOkHandler in state 6.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * <p>Connecting状态下取消通话的处理函数.</p>
 */
public final class ConnectingCancelHandler implements EventListener {

    private final String TAG = "ConnectingCancelEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i("ConnectingCancelEvent", "eventHandle(): event info -> " + eventInfo);
        CallManager.getInstance().stopTimerA();
        if (eventInfo.isRequest) {
            CallManager.getInstance().sendState = 6;
            CallManager.getInstance().startTimerA(100);
            String sdp = CallManager.getInstance().wrapSdpWithReason(eventInfo.from, eventInfo.to, eventInfo.rid, "");
            LogUtils.i("ConnectingCancelEvent","eventHandle(): sdp = " + sdp);
            ClientManager.getInstance().queueIoCtrl((short) 261, sdp);
            LogUtils.i("ConnectingCancelEvent","eventHandle(): result = 0");
        } else {
            // to and from are passed in swapped order compared with the request branch.
            String sdp = CallManager.getInstance().wrapNormalSdp(eventInfo.to, eventInfo.from, eventInfo.rid);
            ClientManager.getInstance().queueIoCtrl((short) 272, sdp);
            CallManager.getInstance().sendState = 6;
            CallManager.getInstance().createNewSendEvent(272);
        }
    }
}
