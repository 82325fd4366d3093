/*
 * Handles command 273 in send state 1 after stopping timer A. A request is passed on as a 273
 * message, and the full timer is armed for command 513 with timeOut 90000 while the state stays at
 * 1. Any other event reports monitor result 5, then moves to state 6 and creates a 272 send event
 * to begin teardown.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * <p>Trying状态下对方忙的处理函数.</p>
 */
public final class TryingBusyHandler implements EventListener {

    private final String TAG = "TryingBusyEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i("TryingBusyEvent", "eventHandle(): event info -> " + eventInfo);
        CallManager.getInstance().stopTimerA();
        if (eventInfo.isRequest) {
            String sdp = CallManager.getInstance().wrapNormalSdp(eventInfo.from, eventInfo.to, eventInfo.rid);
            ClientManager.getInstance().queueIoCtrl((short) 273, sdp);
            LogUtils.i("TryingBusyEvent","eventHandle(): result = 0");
            CallManager callManager = CallManager.getInstance();
            // The three fullTimer fields are written under its lock, the same lock
            // TerminatingAckOkHandler takes to zero timeOut. runTime is reset to 0 so the count
            // starts fresh.
            synchronized (callManager.fullTimer) {
                LogUtils.i("CallManager", "startTimerB() - mill second = 90000");
                callManager.fullTimer.cmdType = 513;
                callManager.fullTimer.timeOut = 90000;
                callManager.fullTimer.runTime = 0;
                LogUtils.i("CallManager", "startTimerB() - timer B = " + callManager.fullTimer);
            }
        } else {
            // The listeners are notified before the state changes to 6.
            CallManager.getInstance().notifyMonitorSuccess(5, CallManager.getInstance().monitorHookSupport, CallManager.getInstance().videoDeviceSupport);
            CallManager.getInstance().sendState = 6;
            CallManager.getInstance().createNewSendEvent(272);
        }
    }
}
