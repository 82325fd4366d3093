/*
 * Handles a reconnect event during ringing. Timer A is always stopped first. Only when the event
 * is a request does it build a reconnect SDP, which also carries cid and deviceMark, arm timer A
 * again for 10000 ms and queue io-control command 260.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

public final class RingReconnectEventListener implements EventListener {

    private final String eventName = "RingReconnectEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {

        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);

        // 停止定时器
        CallManager.getInstance().stopTimerA();

        // A non-request event stops here, with nothing done beyond stopping the timer.
        if (eventInfo.isRequest) {

            int result = 0;

            String sdp = CallManager.getInstance().wrapReconnectSdp(eventInfo.from, eventInfo.to, eventInfo.rid, eventInfo.cid, eventInfo.deviceMark);
            // 启动定时器（10秒后）
            CallManager.getInstance().startTimerA(10000);
            // 重连请求下发
            ClientManager.getInstance().queueIoCtrl((short) 260, sdp);

            LogUtils.i(eventName, "eventHandle(): result = " + result);
        }

    }

}
