/*
 * Records every IntercomListener callback as a string made of the method name and its arguments,
 * in the order the calls arrive. Tests hand this listener to the intercom code and then use got()
 * to check which events it raised.
 */
package com.telvozo.cloud.intercom;

import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.IntercomListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An intercom listener that keeps each call it gets as "method argument". */
public class RecordingListener implements IntercomListener {
    /**
     * A CopyOnWriteArrayList lets callbacks on other threads add entries while a test reads the
     * list. Entries keep arrival order, and repeated calls show up as duplicates.
     */
    public final List<String> calls = new CopyOnWriteArrayList<>();

    /**
     * Matches a whole entry exactly. got("openAck") is false after openAck(1), because the
     * recorded entry is "openAck 1".
     */
    public boolean got(String call) {
        return calls.contains(call);
    }

    @Override
    public void rcvHangUp(int code) {
        calls.add("rcvHangUp " + code);
    }

    @Override
    public void hangupReasonAck(String reason) {
        calls.add("hangupReasonAck " + reason);
    }

    @Override
    public void callSuccess(EventInfo info) {
        // Only the cid of the EventInfo is recorded, so a null info throws here.
        calls.add("callSuccess " + info.cid);
    }

    @Override
    public void rcvHookNotify(String state) {
        calls.add("rcvHookNotify " + state);
    }

    @Override
    public void houseChangeAck(byte[] data) {
        // The bytes are decoded with the platform default charset.
        calls.add("houseChangeAck " + new String(data));
    }

    /**
     * This overload and the one-argument overload both begin with "monitorSuccess". Here the entry
     * is "monitorSuccess 2 true false", while the other gives "monitorSuccess 2", so got() can
     * tell them apart.
     */
    @Override
    public void monitorSuccess(int mediaMode, boolean isDpr, boolean isSupport) {
        calls.add("monitorSuccess " + mediaMode + " " + isDpr + " " + isSupport);
    }

    @Override
    public void rcvFirstVideo() {
        calls.add("rcvFirstVideo");
    }

    @Override
    public void openAck(int extend) {
        calls.add("openAck " + extend);
    }

    @Override
    public void answerAck(int code) {
        calls.add("answerAck " + code);
    }

    @Override
    public void reconnectAck(int code) {
        calls.add("reconnectAck " + code);
    }

    @Override
    public void netStateAck() {
        calls.add("netStateAck");
    }

    @Override
    public void networkBadAck() {
        calls.add("networkBadAck");
    }

    @Override
    public void networkErr(int code) {
        calls.add("networkErr " + code);
    }

    @Override
    public void wanLoginoutAck() {
        calls.add("wanLoginoutAck");
    }

    @Override
    public void openVideoAck(int resp) {
        calls.add("openVideoAck " + resp);
    }

    @Override
    public void closeVideoAck(int resp) {
        calls.add("closeVideoAck " + resp);
    }

    @Override
    public void cameraOffline() {
        calls.add("cameraOffline");
    }

    @Override
    public void monitorSuccess(int mediaMode) {
        calls.add("monitorSuccess " + mediaMode);
    }

    @Override
    public void videoStopAck() {
        calls.add("videoStopAck");
    }

    @Override
    public void playFirstVideo() {
        calls.add("playFirstVideo");
    }

    @Override
    public void onError(String message) {
        calls.add("onError " + message);
    }
}
