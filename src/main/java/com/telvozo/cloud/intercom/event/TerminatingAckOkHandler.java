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
        synchronized (callManager.timerB) {
            LogUtils.i("CallManager", "stopTimerB()");
            callManager.timerB.timeOut = 0;
        }
        CallManager.getInstance().stopSession();
        CallManager.getInstance().clearSession();
        ClientManager.getInstance().releaseChannel();
        CallManager.getInstance().sendState = 8;
        CallManager.getInstance().sendCommand(272);
    }
}
