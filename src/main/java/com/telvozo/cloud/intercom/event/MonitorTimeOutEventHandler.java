/*
 * Handles expiry of timer A in a monitor session: it stops the timer, then picks a reaction by
 * event type. Types 4, 5 and 6 report failure code 3 to the matching notify method. Type 7 (only
 * while video is not OK) and type 9 lead to send event 261. Type 3 and every unlisted type set
 * sendState to 6 and create send event 272.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * 功能：监视超时事件处理器
 */
public final class MonitorTimeOutEventHandler implements EventListener {
    private final String eventName = "MonitorTimeOutEvent";

    public MonitorTimeOutEventHandler() {
    }

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);

        CallManager.getInstance().stopTimerA();
        switch (eventInfo.eventType) {
            case 3:
                CallManager.getInstance().sendState = 6;
                CallManager.getInstance().createNewSendEvent(272);
                break;
            case 4:
                // Code 3 marks a timeout, against 1 for success in the AckOk handlers and 2 in the
                // busy and no-answer handlers.
                CallManager.getInstance().notifyOpenAck(3);
                break;
            case 5:// 发起方收:开启视频超时
                // 通知开启视频失败
                CallManager.getInstance().notifyOpenVideoAck(3);
                break;
            case 6:// 发起方收:关闭视频超时
                // 通知关闭视频失败
                CallManager.getInstance().notifyCloseVideoAck(3);
                break;
            // If video is already running, a type 7 timeout does nothing. Otherwise listeners get
            // a network error, then send event 261 is created.
            case 7:
                // 视频未就绪时通知网络错误
                if (!ClientManager.getInstance().isVideoOK()) {
                    CallManager.getInstance().notifyNetworkError();
                    CallManager.getInstance().createNewSendEvent(261);
                }
                break;
            case 9:
                // 计时设短
                CallManager.getInstance().startTimerA(0);
                CallManager.getInstance().createNewSendEvent(261);
                break;
            default:
                CallManager.getInstance().sendState = 6;
                CallManager.getInstance().createNewSendEvent(272);
                break;
        }
    }
}
