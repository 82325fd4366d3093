/*
 * Sends an off-hook command for a monitor session. It sets sendState to 4, builds a block of
 * key=value lines from the event, arms timer A for 10000 ms and queues the block as command 258.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * 功能：监视摘机事件处理器
 */
public final class MonitorHookEventHandler implements EventListener {
    private final String eventName = "MonitorHookEvent";

    public MonitorHookEventHandler() {
    }

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);
        // 主事件状态
        CallManager.getInstance().sendState = 4;

        // Each line ends in a newline: From, To and RID, three fixed Audio codec lines at 8000,
        // then AudioBackChannel. For example, channel 1 gives a last line of AudioBackChannel=1.
        StringBuffer sb = new StringBuffer();
        sb.append("From=" + eventInfo.from).append("\n")
                .append("To=" + eventInfo.to).append("\n")
                .append("RID=" + eventInfo.rid).append("\n")
                .append("Audio=AMR/8000").append("\n")
                .append("Audio=PCMA/8000").append("\n")
                .append("Audio=PCMU/8000").append("\n")
                .append("AudioBackChannel=" + eventInfo.channel).append("\n");
        String sdp = sb.toString();
        LogUtils.i(eventName, "eventHandle(): sdp = " + sdp);

        // 开启定时器
        CallManager.getInstance().startTimerA(10000);

        // 发送命令到队列
        ClientManager.getInstance().queueIoCtrl((short) 258, sdp);

        LogUtils.i(eventName, "eventHandle(): result = 0");
    }
}
