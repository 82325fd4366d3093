/*
 * Reacts to a positive acknowledgement in a monitor session. It stops timer A, then uses the event
 * type to either move the session on or report result 1 to listeners through CallManager. Type 8
 * also restarts video through ClientManager before reporting. Types without a case do nothing
 * beyond stopping the timer.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * 功能：监视接听应答OK事件处理器
 */
public final class MonitorAckOkEventHandler implements EventListener {
    private final String eventName = "MonitorAckOkEvent";

    public MonitorAckOkEventHandler() {
    }

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);
        // Stopped before branching so an older timeout cannot fire after this acknowledgement;
        // case 4 then rearms it with its own 5000 ms window.
        CallManager.getInstance().stopTimerA();
        switch (eventInfo.eventType) {
            case 3:
                // sendState is assigned before createNewSendEvent(272), so the new value is
                // already in place when that call runs.
                CallManager.getInstance().sendState = 6;
                CallManager.getInstance().createNewSendEvent(272);
                break;
            case 4:// 发起方收:呼叫应答
                // 开启通话等待定时器
                CallManager.getInstance().startTimerA(5000);
                // 通知成功
                CallManager.getInstance().notifyOpenAck(1);
                break;
            case 5:// 发起方收:打开视频
                // 通知成功
                CallManager.getInstance().notifyOpenVideoAck(1);
                break;
            case 6:// 发起方收:关闭视频
                // 通知成功
                CallManager.getInstance().notifyCloseVideoAck(1);
                break;
            // The control channel is started with code 0 and no payload before openVideo. The
            // heartbeat and send event 293 follow only after video has been requested, and success
            // is reported last.
            case 8:// 发起方收:重连应答
                // 开启视频请求
                ClientManager.getInstance().startIoCtrl((short) 0, null);
                ClientManager.getInstance().openVideo();
                // 开启心跳检测
                CallManager.getInstance().startHeartBeatTimer();
                // 发起视频保活定时
                CallManager.getInstance().createNewSendEvent(293);
                // 通知成功
                CallManager.getInstance().notifyReconnectAck(1);
                break;
            default:
                break;
        }
    }
}
