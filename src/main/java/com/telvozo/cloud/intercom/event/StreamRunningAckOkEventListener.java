/*
 * Handles a positive acknowledgement while a stream is running. Timer A is stopped first, then
 * eventType picks the follow-up. Type 3 sets sendState 6 and raises send event 272, types 4 to 6
 * notify CallManager with code 1, and type 8 brings the stream back up after a reconnect. Any
 * other type only stops the timer.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

public final class StreamRunningAckOkEventListener implements EventListener {

    private final String eventName = "StreamRunningAckOkEvent";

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
                // 启动定时器
                CallManager.getInstance().startTimerA(5000);
                // Type 4 re-arms timer A for 5000 ms right after stopping it, before reporting the
                // open acknowledgement. It is the only branch here that leaves timer A running.
                CallManager.getInstance().notifyOpenAck(1);

                break;

            case 5:
                CallManager.getInstance().notifyOpenVideoAck(1);

                break;

            case 6:
                CallManager.getInstance().notifyCloseVideoAck(1);

                break;

            case 8:
                // For a reconnect, the media path comes back up in a fixed order: io control with
                // command 0 and no payload, then video, then audio, then the heartbeat timer. Only
                // after that are send event 293 and the acknowledgement issued.
                ClientManager.getInstance().startIoCtrl((short) 0, null);
                // 开视频
                ClientManager.getInstance().openVideo();
                // 开音频
                ClientManager.getInstance().openAudio();
                // 启动心跳定时器
                CallManager.getInstance().startHeartBeatTimer();

                CallManager.getInstance().createNewSendEvent(293);
                CallManager.getInstance().notifyReconnectAck(1);
                break;

            default:
                break;
        }
    }

}
