/*
 * Handles hang-up of a doorbell call in both directions after always stopping timer A. A request
 * sets sendState to 6, arms a 100 ms timer and queues command 261. An acknowledgement queues
 * command 272, sets sendState to 6 and creates send event 272.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * 功能：门铃挂断事件处理器
 */
public final class RingCancelEventHandler implements EventListener {
    private final String eventName = "RingCancelEvent";

    public RingCancelEventHandler() {

    }

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);

        // 关闭定时器
        CallManager.getInstance().stopTimerA();

        if (eventInfo.isRequest) {
            LogUtils.i(eventName, "eventHandle(): " + "request");

            CallManager.getInstance().sendState = 6;
            CallManager.getInstance().startTimerA(100);

            // Unlike the monitor hang-up, the request SDP also carries eventInfo.reason.
            String sdp = CallManager.getInstance().wrapSdpWithReason(eventInfo.from, eventInfo.to, eventInfo.rid, eventInfo.reason);

            // 命令入队
            ClientManager.getInstance().queueIoCtrl((short) 261, sdp);
            LogUtils.i(eventName, "eventHandle(): result = 0");
        } else {
            LogUtils.i(eventName, "eventHandle(): " + "ack");

            // to and from are swapped so the reply is addressed back to whoever sent the hang-up.
            String sdp = CallManager.getInstance().wrapNormalSdp(eventInfo.to, eventInfo.from, eventInfo.rid);
            // 命令入队
            ClientManager.getInstance().queueIoCtrl((short) 272, sdp);
            CallManager.getInstance().sendState = 6;
            CallManager.getInstance().createNewSendEvent(272);
        }
    }
}
