/*
 * Handles command 272 in send state 1 after stopping timer A. eventType 1 moves to state 2 and
 * passes the event to each listener's callSuccess. eventType 2 moves to state 3 and reports
 * monitor success with result 1. Any other eventType leaves the state at 1. In every case the rate
 * timer is then armed, the heartbeat timer is started and a 293 send event is created.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.listener.IntercomListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.core.utils.LogUtils;

/**
 * <p>Trying状态下收到肯定应答的处理函数: 呼叫或监视成功后开始心跳.</p>
 */
public final class TryingAckOkHandler implements EventListener {

    private final String TAG = "TryingAckOkEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i("TryingAckOkEvent", "eventHandle(): event info -> " + eventInfo);
        CallManager.getInstance().stopTimerA();
        if (eventInfo.eventType == 1) {
            LogUtils.i("TryingAckOkEvent", "eventHandle(): call success");
            CallManager.getInstance().sendState = 2;
            // 通知呼叫成功
            eventInfo.cameraOnline = CallManager.getInstance().videoDeviceSupport;
            for (IntercomListener listener : CallManager.getInstance().listeners)
                listener.callSuccess(eventInfo);
        } else if (eventInfo.eventType == 2) {
            LogUtils.i("TryingAckOkEvent", "eventHandle(): monitor success");
            CallManager.getInstance().sendState = 3;
            // 通知监视成功
            CallManager.getInstance().notifyMonitorSuccess(1, CallManager.getInstance().monitorHookSupport,
                    CallManager.getInstance().videoDeviceSupport);
        }
        LogUtils.i("TryingAckOkEvent", "eventHandle(): send heart beat");
        CallManager callManager = CallManager.getInstance();
        // cmdType 513, timeOut 5000 and runTime 0 are written under the rateTimer lock, so code
        // that locks the same object sees all three updated together.
        synchronized (callManager.rateTimer) {
            LogUtils.i("CallManager", "startRateTimer() - mill second = 5000");
            callManager.rateTimer.cmdType = 513;
            callManager.rateTimer.timeOut = 5000;
            callManager.rateTimer.runTime = 0;
            LogUtils.i("CallManager", "startRateTimer() - rate timer = " + callManager.rateTimer);
        }
        CallManager.getInstance().startHeartBeatTimer();
        // The 293 send event follows the timer setup. States 2 and 3 each have a 293 row in the
        // table.
        CallManager.getInstance().createNewSendEvent(293);
    }
}
