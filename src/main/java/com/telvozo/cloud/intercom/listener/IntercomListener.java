/*
 * Callbacks for call, monitor, video, door and network events; IntercomManager.addListener stores
 * implementations in CallManager's listener list, with duplicates by equals skipped.
 */
package com.telvozo.cloud.intercom.listener;

import com.telvozo.cloud.intercom.entity.EventInfo;

public interface IntercomListener {


    void rcvHangUp(int code);

    void hangupReasonAck(String reason);

    void callSuccess(EventInfo info);


    void rcvHookNotify(String state);


    void houseChangeAck(byte[] data);


    void monitorSuccess(int mediaMode, boolean isDpr, boolean isSupport);


    void rcvFirstVideo();



    void openAck(int extend);

    void answerAck(int code);


    void reconnectAck(int code);



    void netStateAck();

    void networkBadAck();

    void networkErr(int code);

    void wanLoginoutAck();

    void openVideoAck(int resp);

    void closeVideoAck(int resp);

    @Deprecated
    void cameraOffline();

    /**
     * Deprecated single-argument form of monitorSuccess; the three-argument overload above also
     * carries isDpr and isSupport.
     */
    @Deprecated
    void monitorSuccess(int mediaMode);

    void videoStopAck();

    void playFirstVideo();

    void onError(String message);


}
