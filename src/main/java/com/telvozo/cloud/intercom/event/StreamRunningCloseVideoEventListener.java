/*
 * Sends the close-video request while a stream is running. It builds a normal SDP string from the
 * event's from, to and rid fields, arms timer A for 10000 ms, then queues io-control command 289
 * on the ClientManager singleton.
 */
package com.telvozo.cloud.intercom.event;

import android.annotation.SuppressLint;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

public final class StreamRunningCloseVideoEventListener implements EventListener {

    private final String eventName = "StreamRunningCloseVideoEvent";

    @SuppressLint("LongLogTag")
    @Override
    public final void eventHandle(EventInfo eventInfo) {

        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);

        int result = 0;

        String sdp = CallManager.getInstance().wrapNormalSdp(eventInfo.from, eventInfo.to, eventInfo.rid);
        // 启动定时器
        CallManager.getInstance().startTimerA(10000);
        // 关视频请求下发
        ClientManager.getInstance().queueIoCtrl((short) 289, sdp);

        LogUtils.i(eventName, "eventHandle(): result = " + result);
    }

}
