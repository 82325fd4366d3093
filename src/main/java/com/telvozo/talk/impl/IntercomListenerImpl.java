/*
 * Receives intercom SDK callbacks. Every callback other than callSuccess and houseChangeAck only
 * logs or does nothing. callSuccess opens the call screen with the event it was given.
 * houseChangeAck decodes its bytes as UTF-8 text and passes them to PushManager, which parses and
 * filters them as push JSON, so call pushes can also arrive through this channel.
 */
package com.telvozo.talk.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lantavia.alife.app.MyApplication;
import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.IntercomListener;
import com.telvozo.talk.activity.IntercomCallActivity;
import com.telvozo.talk.push.PushManager;

import java.io.UnsupportedEncodingException;

public class IntercomListenerImpl implements IntercomListener {
    private final String TAG = IntercomListenerImpl.class.getSimpleName();

    @Override
    public void callSuccess(EventInfo eventInfo) {
        openIntercomCallActivity(eventInfo);// 跳到通话页面
    }

    @Override
    public void onError(String msg) {

    }

    @Override
    public void monitorSuccess(int videoOpen) {
        Log.i(TAG, "monitorSuccess");
    }

    @Override
    public void monitorSuccess(int ret, boolean hookState, boolean cameraState) {

    }

    @Override
    public void openAck(int ret) {
        Log.i(TAG, "openNotify=" + ret);
    }

    @Override
    public void rcvHangUp(int ret) {
        Log.i(TAG, "rcvHangUp=" + ret);
    }

    @Override
    public void hangupReasonAck(String reason) {

    }

    @Override
    public void rcvHookNotify(String hookNotify) {
        Log.i(TAG, "rcvHookNotify=" + hookNotify);
    }

    @Override
    public void openVideoAck(int ret) {
        Log.i(TAG, "videoOpen=" + ret);
    }

    @Override
    public void rcvFirstVideo() {
        Log.i(TAG, "rcvFirstVideo");
    }

    @Override
    public void playFirstVideo() {

    }

    @Override
    public void reconnectAck(int arg1) {
        Log.i(TAG, "reconnectAck=" + arg1);
    }

    @Override
    public void networkErr(int reason) {
        Log.i(TAG, "networkErr=" + reason);
    }

    @Override
    public void networkBadAck() {

    }

    @Override
    public void videoStopAck() {

    }

    @Override
    public void closeVideoAck(int ret) {
        Log.i(TAG, "videoClose=" + ret);
    }

    @Override
    public void answerAck(int ret) {
        Log.i(TAG, "rcvAnswer=" + ret);
    }

    @Override
    public void netStateAck() {

    }

    @Override
    public void cameraOffline() {

    }

    @Override
    public void wanLoginoutAck() {
        Log.i(TAG, "wanLoginoutAck");
    }

    @Override
    public void houseChangeAck(byte[] data) {
        // A null payload is logged and ignored.
        if (null == data) {
            Log.i(TAG, "houseChangeAck null");
            return;
        }
        Log.i(TAG, "houseChangeAck" + data.length);
        try {
            // Only UnsupportedEncodingException is caught here. Malformed JSON makes Gson throw
            // inside pushMessageChange, and that exception reaches the SDK caller.
            String msg = new String(data, "utf-8");
            Log.i(TAG, msg);
            PushManager.getInstance().pushMessageChange(msg);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * @Title: openIntercomCallActivity
     * @Description: 打开对讲界面
     */
    private void openIntercomCallActivity(EventInfo event) {
        Log.i(TAG, "openIntercomCallActivity");
        // The application context is used because callbacks arrive with no Activity at hand.
        Context context = MyApplication.getApp();
        Intent intentCall = new Intent(context, IntercomCallActivity.class);
        // NEW_TASK is needed to start an Activity from a non-Activity context. CLEAR_TOP together
        // with SINGLE_TOP makes an existing call screen on top of the task receive this intent
        // instead of a second copy being stacked.
        intentCall.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intentCall.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Bundle bundle = new Bundle();
        // The receiving screen must read the event under this same "eventInfo" key.
        bundle.putSerializable("eventInfo", event);

        intentCall.putExtras(bundle);
        context.startActivity(intentCall);
    }
}
