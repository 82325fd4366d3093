/*
 * Handles command 273 in send state 3, stopping timer A first. A request is passed on as a 273
 * message with the state unchanged. Other events are routed by eventType: 3 moves to state 6 and
 * creates a 272 send event to start teardown, while 4, 5, 6 and 8 each report result 2 to the
 * open, open-video, close-video or reconnect acknowledgement. Any other eventType only stops the
 * timer.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * <p>监视状态下收到忙应答的处理函数.</p>
 */
public final class MonitorAckBusyHandler implements EventListener {

    private final String TAG = "MonitorAckBusyEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i("MonitorAckBusyEvent", "eventHandle(): event info -> " + eventInfo);
        CallManager.getInstance().stopTimerA();
        if (eventInfo.isRequest) {
            // from and to are passed in received order, and rid is kept so the reply stays tied to
            // the same exchange.
            String sdp = CallManager.getInstance().wrapNormalSdp(eventInfo.from, eventInfo.to, eventInfo.rid);
            ClientManager.getInstance().queueIoCtrl((short) 273, sdp);
            LogUtils.i("MonitorAckBusyEvent","eventHandle(): result = 0");
        } else if (eventInfo.eventType == 3) {
            CallManager.getInstance().sendState = 6;
            CallManager.getInstance().createNewSendEvent(272);
        } else if (eventInfo.eventType == 4) {
            CallManager.getInstance().notifyOpenAck(2);
        } else if (eventInfo.eventType == 5) {
            CallManager.getInstance().notifyOpenVideoAck(2);
        } else if (eventInfo.eventType == 6) {
            CallManager.getInstance().notifyCloseVideoAck(2);
        } else if (eventInfo.eventType == 8) {
            CallManager.getInstance().notifyReconnectAck(2);
        }
    }
}
