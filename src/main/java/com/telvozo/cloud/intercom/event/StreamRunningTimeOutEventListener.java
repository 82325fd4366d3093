/*
 * Handles a command timeout while a stream is running. Timer A is stopped, then eventType selects
 * the reaction. Types 4 to 6 report through CallManager notify methods with code 3, and type 3 and
 * any unlisted type set sendState 6 and raise send event 272. Type 7 checks whether media is
 * flowing, and type 9 re-arms the timer.
 */
package com.telvozo.cloud.intercom.event;

import android.annotation.SuppressLint;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * 视频传输中指令超时事件响应器
 *
 */
public final class StreamRunningTimeOutEventListener implements EventListener {

    private final String eventName = "StreamRunningTimeOutEvent";

    @SuppressLint("LongLogTag")
    @Override
    public final void eventHandle(EventInfo eventInfo) {

        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);

        // 停止定时器
        CallManager.getInstance().stopTimerA();

        switch (eventInfo.eventType) {
            case 3:

                CallManager.getInstance().sendState = 6;
                CallManager.getInstance().createNewSendEvent(272);

                break;

            case 4:

                CallManager.getInstance().notifyOpenAck(3);

                break;

            case 5:

                CallManager.getInstance().notifyOpenVideoAck(3);

                break;

            case 6:

                CallManager.getInstance().notifyCloseVideoAck(3);

                break;

            case 7:

                // The network error and send event 261 happen only when both video and audio have
                // no data. If either stream is working, the timeout is ignored; the ringing-phase
                // handler checks video alone.
                if (!ClientManager.getInstance().isVideoOK()) {
                    // 若视频流没有数据
                    if (!ClientManager.getInstance().audioOk) {
                        // 若音频流没有数据
                        CallManager.getInstance().notifyNetworkError();

                        CallManager.getInstance().createNewSendEvent(261);
                    }
                }

                break;

            case 9:

                // Type 9 starts timer A with delay 0 and then raises plain send event 261, where
                // the ringing-phase handler raises a reason event instead.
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
