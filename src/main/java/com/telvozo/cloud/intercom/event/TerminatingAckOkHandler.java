/*
 * Completes teardown when command 272 arrives in send state 6. Timer A, the full timer and the
 * heartbeat timer are stopped, the session is cleared and all client connections are closed. The
 * state then moves to 8 with a new 272 send event, which EndAckOkHandler handles in that state.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * <p>挂断成功事件的处理函数.</p>
 */
public final class TerminatingAckOkHandler implements EventListener {

    private final String TAG = "TerminatingAckOkEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i("TerminatingAckOkEvent", "eventHandle(): event info -> " + eventInfo);
        CallManager.getInstance().stopTimerA();
        CallManager callManager = CallManager.getInstance();
        // timeOut is zeroed under the fullTimer lock, the same lock TryingBusyHandler holds while
        // arming that timer.
        synchronized (callManager.fullTimer) {
            LogUtils.i("CallManager", "stopTimerB()");
            callManager.fullTimer.timeOut = 0;
        }
        CallManager.getInstance().stopHeartBeatTimer();
        CallManager.getInstance().clearSession();
        ClientManager.getInstance().closeAll();
        CallManager.getInstance().sendState = 8;
        CallManager.getInstance().createNewSendEvent(272);
    }
}
