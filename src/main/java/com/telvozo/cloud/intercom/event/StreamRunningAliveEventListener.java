/*
 * Handles a keep-alive event while a stream is running. Only a request does anything: it arms
 * timer A for 10000 ms, then queues io-control command 293 carrying the normal SDP built from the
 * event's from, to and rid.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

public final class StreamRunningAliveEventListener implements EventListener {

    private final String eventName = "StreamRunningAliveEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {

        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);

        // A non-request alive event is logged and otherwise ignored.
        if (eventInfo.isRequest) {

            // 启动定时器
            CallManager.getInstance().startTimerA(10000);

            String sdp = CallManager.getInstance().wrapNormalSdp(eventInfo.from, eventInfo.to, eventInfo.rid);
            ClientManager.getInstance().queueIoCtrl((short) 293, sdp);

            LogUtils.i(eventName, "eventHandle(): result = 0");
        }
    }

}
