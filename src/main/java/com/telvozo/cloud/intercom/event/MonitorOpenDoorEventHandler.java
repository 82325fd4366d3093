/*
 * Sends the unlock command for a monitor session. It builds a normal SDP from the event's from, to
 * and rid, arms timer A for 10000 ms, then queues command 290.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * 功能：监视开锁事件处理器
 */
public final class MonitorOpenDoorEventHandler implements EventListener {
    private final String eventName = "MonitorOpenDoorEvent";

    public MonitorOpenDoorEventHandler() {
    }

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);
        // The SDP keeps the event's from/to order; only the cancel acknowledgements swap them.
        String sdp = CallManager.getInstance().wrapNormalSdp(eventInfo.from, eventInfo.to, eventInfo.rid);
        // 开启定时器
        CallManager.getInstance().startTimerA(10000);
        // 命令入队
        ClientManager.getInstance().queueIoCtrl((short) 290, sdp);
        LogUtils.i(eventName, "eventHandle(): result =  0");
    }
}
