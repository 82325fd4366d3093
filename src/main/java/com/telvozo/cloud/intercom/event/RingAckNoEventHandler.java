/*
 * Handles the no-answer reply to a doorbell call. It follows the same shape as the busy handler
 * but queues command 274 for requests. Timer A is always stopped. For acknowledgements, type 3
 * moves sendState to 6 with send event 272, and types 4, 5, 6 and 8 report result code 2 through
 * CallManager.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * 功能：门铃无应答响应事件处理器
 */
public final class RingAckNoEventHandler implements EventListener {
    private final String eventName = "RingAckNoEvent";

    public RingAckNoEventHandler() {
    }

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);
        CallManager.getInstance().stopTimerA();

        if (eventInfo.isRequest) {// 请求
            String sdp = CallManager.getInstance().wrapNormalSdp(eventInfo.from, eventInfo.to, eventInfo.rid);
            ClientManager.getInstance().queueIoCtrl((short) 274, sdp);
            LogUtils.i(eventName, "eventHandle(): result = 0");
        } else {// 应答
            // Code 2 matches what the busy handler reports, so listeners receive the same result
            // for busy and no-answer replies.
            if (eventInfo.eventType == 3) {
                CallManager.getInstance().sendState = 6;
                CallManager.getInstance().createNewSendEvent(272);
            } else if (eventInfo.eventType == 4) {
                // 收主动发送的呼叫应答
                CallManager.getInstance().notifyOpenAck(2);
            } else if (eventInfo.eventType == 7) {
            } else if (eventInfo.eventType == 5) {
                // 收主动发送的开启视频请求
                CallManager.getInstance().notifyOpenVideoAck(2);
            } else if (eventInfo.eventType == 6) {
                // 收主动发送的关闭视频请求
                CallManager.getInstance().notifyCloseVideoAck(2);
            } else if (eventInfo.eventType == 8) {
                // Reports code 2 without starting video, unlike type 8 in RingAckOkEventHandler.
                CallManager.getInstance().notifyReconnectAck(2);
            }
        }
    }
}
