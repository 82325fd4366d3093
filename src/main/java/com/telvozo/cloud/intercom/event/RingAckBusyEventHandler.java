/*
 * Handles the busy reply to a doorbell call after always stopping timer A. As a request it queues
 * command 273 with a normal SDP. As an acknowledgement, type 3 sets sendState to 6 and creates
 * send event 272, while types 4, 5, 6 and 8 pass result code 2 to the matching notify method.
 * Other acknowledgement types do nothing more.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * 功能：门铃请求忙响应事件处理器
 */
public final class RingAckBusyEventHandler implements EventListener {
    private final String eventName = "RingAckBusyEvent";

    public RingAckBusyEventHandler() {
    }

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);
        CallManager.getInstance().stopTimerA();

        if (eventInfo.isRequest) {
            String sdp = CallManager.getInstance().wrapNormalSdp(eventInfo.from, eventInfo.to, eventInfo.rid);
            ClientManager.getInstance().queueIoCtrl((short) 273, sdp);
            LogUtils.i(eventName, "eventHandle(): result = 0");
        } else {
            // Code 2 is also what the no-answer handler reports, distinct from 1 in the OK
            // handlers and 3 in the timeout handler.
            if (eventInfo.eventType == 3) {
                CallManager.getInstance().sendState = 6;
                CallManager.getInstance().createNewSendEvent(272);
            } else if (eventInfo.eventType == 4) {
                // 发起方收:呼叫应答
                CallManager.getInstance().notifyOpenAck(2);
            } else if (eventInfo.eventType == 5) {
                // 发起方收:打开视频
                CallManager.getInstance().notifyOpenVideoAck(2);
            } else if (eventInfo.eventType == 6) {
                // 发起方收:关闭视频
                CallManager.getInstance().notifyCloseVideoAck(2);
            } else if (eventInfo.eventType == 8) {
                // 发起方收:重连应答
                CallManager.getInstance().notifyReconnectAck(2);
            }
        }
    }
}
