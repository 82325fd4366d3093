/*
 * Answers a monitor keep-alive. For a request it rearms timer A for 10000 ms and queues command
 * 293 with a normal SDP built from the event's from, to and rid.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * 功能：监视链路保活事件处理器
 */
public final class MonitorAliveEventHandler implements EventListener {
    private final String eventName = "MonitorAliveEvent";

    public MonitorAliveEventHandler() {
    }

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);
        // Non-request events are only logged: the timer is not touched and nothing is queued.
        if (eventInfo.isRequest) {
            // 开启定时器
            CallManager.getInstance().startTimerA(10000);
            // 发送数据
            String sdp = CallManager.getInstance().wrapNormalSdp(eventInfo.from, eventInfo.to, eventInfo.rid);
            ClientManager.getInstance().queueIoCtrl((short) 293, sdp);
            LogUtils.i(eventName, "eventHandle(): MonitorAliveRet:0");
        }
    }
}
