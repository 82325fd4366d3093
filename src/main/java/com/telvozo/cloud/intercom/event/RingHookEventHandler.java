/*
 * Sends the off-hook command for a doorbell call. It sets sendState to 4, arms timer A for 10000
 * ms, builds a newline-separated key=value block from the event and queues it as command 258.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * 功能：门铃摘机事件处理器
 */
public final class RingHookEventHandler implements EventListener {
    private final String eventName = "RingHookEvent";

    public RingHookEventHandler() {
    }

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);
        // 主事件状态
        CallManager.getInstance().sendState = 4;
        // 开启定时
        CallManager.getInstance().startTimerA(10000);

        // Lines are From, To and RID, two fixed Audio lines (AMR and PCMA at 8000), then
        // AudioBackChannel. For example, channel 2 ends the block with AudioBackChannel=2 and a
        // newline.
        StringBuffer sb = new StringBuffer();
        sb.append("From=" + eventInfo.from).append("\n");
        sb.append("To=" + eventInfo.to).append("\n");
        sb.append("RID=" + eventInfo.rid).append("\n");
        sb.append("Audio=AMR/8000").append("\n");
        sb.append("Audio=PCMA/8000").append("\n");
        sb.append("AudioBackChannel=" + eventInfo.channel).append("\n");
        LogUtils.e(eventName, sb.toString());

        // 发送命令到队列
        String sdp = sb.toString();
        ClientManager.getInstance().queueIoCtrl((short) 258, sdp);
        LogUtils.i(eventName, "eventHandle(): result = 0");
    }
}
