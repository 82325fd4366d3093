/*
 * Sends the open-video request while a stream is running. It builds a normal SDP string from the
 * event's from, to and rid fields, arms timer A for 10000 ms, then queues io-control command 288.
 * The command and order of steps match RingOpenVideoEventListener exactly, so a change to one
 * usually belongs in both.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

public final class StreamRunningOpenVideoEventListener implements EventListener {

    private final String eventName = "StreamRunningOpenVideoEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {

        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);

        int result = 0;

        String sdp = CallManager.getInstance().wrapNormalSdp(eventInfo.from, eventInfo.to, eventInfo.rid);
        // 启动定时器（10秒后）
        CallManager.getInstance().startTimerA(10000);
        // 开视频请求下发
        ClientManager.getInstance().queueIoCtrl((short) 288, sdp);

        LogUtils.i(eventName, "eventHandle(): result = " + result);
    }

}
