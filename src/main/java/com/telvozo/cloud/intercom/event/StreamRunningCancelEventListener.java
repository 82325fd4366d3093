/*
 * Handles cancelling a running stream. Timer A is stopped, then isRequest decides the direction. A
 * request sets sendState 6, re-arms timer A for 100 ms and queues command 261. An acknowledgement
 * answers with command 272 and then raises send event 272 itself.
 */
package com.telvozo.cloud.intercom.event;

import android.annotation.SuppressLint;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

public final class StreamRunningCancelEventListener implements EventListener {

    private final String eventName = "StreamRunningCancelEvent";

    @SuppressLint("LongLogTag")
    @Override
    public final void eventHandle(EventInfo eventInfo) {

        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);

        // 清除定时器
        CallManager.getInstance().stopTimerA();

        if (eventInfo.isRequest) {

            LogUtils.i(eventName, "eventHandle(): request");

            CallManager.getInstance().sendState = 6;
            // The 100 ms delay here is far shorter than the 10000 ms that the other requests in
            // this package use.
            CallManager.getInstance().startTimerA(100);

            String sdp = CallManager.getInstance().wrapNormalSdp(eventInfo.from, eventInfo.to, eventInfo.rid);
            LogUtils.i(eventName, "eventHandle(): sdp = " + sdp);

            ClientManager.getInstance().queueIoCtrl((short) 261, sdp);

            LogUtils.i(eventName, "StreamCancelRet:" + 0);
        } else {

            LogUtils.i(eventName, "eventHandle(): ack");

            // The from and to arguments are swapped compared with the request branch, so this SDP
            // names the event's sender as its target.
            String cancelSdp2 = CallManager.getInstance().wrapNormalSdp(eventInfo.to, eventInfo.from, eventInfo.rid);
            ClientManager.getInstance().queueIoCtrl((short) 272, cancelSdp2);

            CallManager.getInstance().sendState = 6;
            CallManager.getInstance().createNewSendEvent(272);
        }
    }

}
