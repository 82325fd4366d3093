/*
 * Starts a call from send state 0 on command 256: the state becomes 1, startTimerA(15000) arms
 * timer A, and a 256 message is started with a newline-separated key=value body. In state 1 the
 * table routes the 261, 272, 273 and 274 replies and the 512 timeout to the Trying handlers.
 * IdleMonitorHandler builds the same body under command 257.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * <p>空闲状态下发起呼叫的处理函数.</p>
 */
public final class IdleInviteHandler implements EventListener {

    private final String TAG = "IdleInviteEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i("IdleInviteEvent", "eventHandle(): event info -> " + eventInfo);
        CallManager.getInstance().sendState = 1;
        CallManager.getInstance().startTimerA(15000);
        // Only the two Idle handlers use startIoCtrl; every other handler queues with queueIoCtrl.
        // The body ends with the fixed Video and Audio entries and then a blank line.
        ClientManager.getInstance().startIoCtrl((short) 256,
                new StringBuffer()
                        .append("From=" + eventInfo.from).append("\n")
                        .append("To=" + eventInfo.to).append("\n")
                        .append("RID=" + eventInfo.rid).append("\n")
                        .append("CID=" + eventInfo.cid).append("\n")
                        .append("VideoOpen=" + eventInfo.videoOpen).append("\n")
                        .append("DID=" + eventInfo.deviceMark).append("\n")
                        .append("Video=H264/90000").append("\n")
                        .append("Audio=AMR/8000").append("\n")
                        .append("").append("\n")
                        .toString());
    }
}
