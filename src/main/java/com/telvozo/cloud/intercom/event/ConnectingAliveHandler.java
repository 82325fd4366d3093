/*
 * Answers command 293 received in send state 4. Only an event flagged as a request gets a reply.
 * That reply is an SDP text built from the event's from, to and rid, queued under the same command
 * 293, and the send state is left unchanged.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

/**
 * <p>Connecting状态下心跳请求的处理函数.</p>
 */
public final class ConnectingAliveHandler implements EventListener {

    private final String TAG = "ConnectingAliveEvent";

    @Override
    public final void eventHandle(EventInfo eventInfo) {
        LogUtils.i("ConnectingAliveEvent", "eventHandle(): event info -> " + eventInfo);
        if (eventInfo.isRequest) {
            // from and to keep their received order here, while the non-request branch of
            // ConnectingCancelHandler passes them swapped.
            String sdp = CallManager.getInstance().wrapNormalSdp(eventInfo.from, eventInfo.to, eventInfo.rid);
            ClientManager.getInstance().queueIoCtrl((short) 293, sdp);
            LogUtils.i("ConnectingAliveEvent", "eventHandle(): result = 0");
        }
    }
}
