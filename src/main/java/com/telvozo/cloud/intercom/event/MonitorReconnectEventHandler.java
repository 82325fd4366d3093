/*
 * Sends a reconnect request for a monitor session. Timer A is always stopped. Only for request
 * events is it rearmed for 10000 ms, with command 260 queued alongside a reconnect SDP; other
 * events end with the timer stopped.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * 功能：监视重连事件处理器
 */
public final class MonitorReconnectEventHandler implements EventListener {
    private final String eventName = "MonitorReconnectEvent";

    public MonitorReconnectEventHandler() {

    }

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);
        // 关闭计时
        CallManager.getInstance().stopTimerA();

        // Besides from, to and rid, the reconnect SDP also takes the event's cid and deviceMark.
        if (eventInfo.isRequest) {
            // 重连sdp（带cid）
            String sdp = CallManager.getInstance().wrapReconnectSdp(eventInfo.from, eventInfo.to, eventInfo.rid, eventInfo.cid, eventInfo.deviceMark);
            LogUtils.i(eventName, "eventHandle(): Sdp = " + sdp);

            // 重新开启计时 10s
            CallManager.getInstance().startTimerA(10000);

            // 发送命令
            ClientManager.getInstance().queueIoCtrl((short) 260, sdp);
            LogUtils.e(eventName, "eventHandle(): result = 0");
        }
    }
}
