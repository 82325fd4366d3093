/*
 * Broadcasts the current hook status to every registered IntercomListener. The status comes from
 * CallManager.hookStatus, not from the event, whose fields are only logged.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.listener.IntercomListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.core.utils.LogUtils;

/**
 * 功能：监视摘挂状态通知事件处理器
 */
public final class MonitorHookNotifyEventHandler implements EventListener {
    private final String eventName = "MonitorHookNotifyEvent";

    public MonitorHookNotifyEventHandler() {

    }

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i(eventName, "eventHandle(): event info -> " + eventInfo);
        // Read once into a local before the loop, so every listener in this pass receives the same
        // value.
        String hookStatus = CallManager.getInstance().hookStatus;
        LogUtils.i(eventName, "eventHandle(): hook state: " + hookStatus);
        for (IntercomListener item : CallManager.getInstance().listeners) {
            item.rcvHookNotify(hookStatus);
        }
    }
}
