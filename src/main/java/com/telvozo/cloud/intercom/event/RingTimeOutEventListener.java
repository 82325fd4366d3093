/*
 * Handles a timeout during ringing. After timer A is stopped, eventInfo.eventType selects how the
 * expiry is reported. Types 4 to 6 go through CallManager notify methods with code 3, while type 3
 * and any unlisted type set sendState to 6 and raise send event 272.
 */
package com.telvozo.cloud.intercom.event;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.EventListener;
import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.cloud.intercom.manager.ClientManager;
import com.telvozo.core.utils.LogUtils;

public final class RingTimeOutEventListener implements EventListener {

    private final String eventName = "RingTimeOutEvent";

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
                CallManager.getInstance().notifyOpenAck(3);
                break;

            case 5:
                CallManager.getInstance().notifyOpenVideoAck(3);
                break;

            case 6:
                CallManager.getInstance().notifyCloseVideoAck(3);
                break;

            case 7:

                // For type 7, a network error is raised and send event 261 created only when
                // ClientManager reports the video as not OK; otherwise the timeout is ignored.
                if (!ClientManager.getInstance().isVideoOK()) {
                    CallManager.getInstance().notifyNetworkError();

                    CallManager.getInstance().createNewSendEvent(261);
                }
                break;

            case 9:
                // Type 9 is the one branch here that re-arms timer A, with a delay of 0, and it
                // creates a reason send event with code 1 instead of a plain send event.
                CallManager.getInstance().startTimerA(0);

                CallManager.getInstance().createReasonSendEvent(1);

                break;

            default:
                // Any type not matched above, such as 8, falls back to the same handling as type
                // 3.
                CallManager.getInstance().sendState = 6;
                CallManager.getInstance().createNewSendEvent(272);
                break;
        }
    }

}
