/*
 * Handles a negative acknowledgement while a stream is running. After timer A is stopped, a
 * request is answered with io-control command 274, built from the normal SDP. An incoming
 * acknowledgement is dispatched on eventType: types 4, 5, 6 and 8 notify CallManager with code 2,
 * and type 3 sets sendState 6 and raises send event 272.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

public final class StreamRunningAckNoEventListener implements EventListener {

    private final String eventName = "StreamRunningAckNoEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {

        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);

        // 停止定时器
        CallManager.getInstance().stopTimerA();
        // 停止定时器
        CallManager.getInstance().stopTimerA();

        if (eventInfo.isRequest) {
            String sdp = CallManager.getInstance().wrapNormalSdp(eventInfo.from, eventInfo.to, eventInfo.rid);
            // Unlike the outgoing requests in this package, this reply is not followed by arming
            // timer A.
            ClientManager.getInstance().queueIoCtrl((short) 274, sdp);

            LogUtils.i(eventName, "eventHandle(): result = 0");
        } else {
            // Type 7 is matched explicitly but does nothing, the same as any unlisted type, so
            // only the timer stop applies.
            if (eventInfo.eventType == 3) {

                CallManager.getInstance().sendState = 6;
                CallManager.getInstance().createNewSendEvent(272);

            } else if (eventInfo.eventType == 4) {

                CallManager.getInstance().notifyOpenAck(2);

            } else if (eventInfo.eventType == 5) {

                CallManager.getInstance().notifyOpenVideoAck(2);

            } else if (eventInfo.eventType == 6) {

                CallManager.getInstance().notifyCloseVideoAck(2);

            } else if (eventInfo.eventType == 7) {
                // 不处理
            } else if (eventInfo.eventType == 8) {

                CallManager.getInstance().notifyReconnectAck(2);

            }
        }
    }
}
