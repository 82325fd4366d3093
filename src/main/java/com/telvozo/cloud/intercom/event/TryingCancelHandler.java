/*
 * Handles command 261 in send state 1. After timer A is stopped, both branches end the same way,
 * moving to state 6 and creating a 272 send event at once. They differ only in what is sent first:
 * a 261 message with an empty reason for a request, or a 272 reply for any other event. Unlike
 * ConnectingCancelHandler, no timer is restarted here.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * <p>Trying状态下取消通话的处理函数.</p>
 */
public final class TryingCancelHandler implements EventListener {

    private final String TAG = "TryingCancelEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i("TryingCancelEvent", "eventHandle(): event info -> " + eventInfo);
        CallManager.getInstance().stopTimerA();
        if (eventInfo.isRequest) {
            String sdp = CallManager.getInstance().wrapSdpWithReason(eventInfo.from, eventInfo.to, eventInfo.rid, "");
            LogUtils.i("TryingCancelEvent","eventHandle(): sdp = " + sdp);
            ClientManager.getInstance().queueIoCtrl((short) 261, sdp);
            LogUtils.i("TryingCancelEvent","eventHandle(): result = 0");
            CallManager.getInstance().sendState = 6;
            CallManager.getInstance().createNewSendEvent(272);
        } else {
            // to and from are passed swapped relative to the request branch.
            String sdp = CallManager.getInstance().wrapNormalSdp(eventInfo.to, eventInfo.from, eventInfo.rid);
            ClientManager.getInstance().queueIoCtrl((short) 272, sdp);
            CallManager.getInstance().sendState = 6;
            CallManager.getInstance().createNewSendEvent(272);
        }
    }
}
