/*
 * Handler that turns Bluetooth unlock events, keyed by msg.what, into callback results on the
 * owner. Messages are dropped unless the owner is unlocking. Codes 0 to 3 cancel openTimeoutTask,
 * report through the callback and clear the unlocking state. The exception is a connect failure
 * while unlockRequested is set: it reconnects once instead. A single attempt therefore ends with
 * one result.
 */
package com.telvozo.access.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.telvozo.access.entity.UnlockInfo;

import java.util.ArrayList;
import java.util.List;

final class BleUnlockHandler extends Handler {

    final BleUnlockManager2 mOwner;

    BleUnlockHandler(BleUnlockManager2 owner, Looper looper){
        super(looper);
        mOwner = owner;
    }

    @Override
    public final void handleMessage(Message msg) {
        Log.i(mOwner.tag, "handle ble msg");
        // Messages arriving once unlocking is false are dropped, so a finished attempt gets no
        // second callback.
        if(!mOwner.unlocking){
            return;
        }

        switch(msg.what){

            // open success
            case 0x00:
                // remove time out task
                mOwner.bleHandler.removeCallbacks(mOwner.openTimeoutTask);
                Log.i(mOwner.tag, "ble event unlock success");
                Object result = msg.obj;
                mOwner.callback.onSuccess(mOwner.unlockInfo.isUnlock(), mOwner.unlockInfo.getTelvozoGateInfos());
                BleUnlockManager2.clearUnlocking(mOwner);
                break;


            // no permission
            case 0x01:
                mOwner.bleHandler.removeCallbacks(mOwner.openTimeoutTask);
                Log.i(mOwner.tag, "ble event NO_PERMISSION");
                result = msg.obj;
                // Code 10006 is also used below for an empty gate list.
                mOwner.callback.onFailure(mOwner.unlockInfo.isUnlock(), "10006");
                BleUnlockManager2.clearUnlocking(mOwner);
                break;

            //open failed
            case 0x02:
                Log.i(mOwner.tag, "ble event CONNECT_FAIL");
                // msg.obj must be an UnlockInfo here; the retry uses its gate MAC address, not the
                // owner's unlockInfo.
                UnlockInfo unlockInfo = (UnlockInfo) msg.obj;
                //如果是绑定设备失败，则再次绑定
                if(mOwner.unlockRequested){
                    // Clearing the flag first limits this to one retry: a second failure takes the
                    // else branch and reports 10004. The timeout task stays scheduled during the
                    // retry.
                    BleUnlockManager2.clearUnlockRequested(mOwner);
                    BleUnlockManager2.connectTo(mOwner, unlockInfo.getGateInfo().getMacAddress());
                } else{
                    mOwner.bleHandler.removeCallbacks(mOwner.openTimeoutTask);
                    mOwner.callback.onFailure(mOwner.unlockInfo.isUnlock(), "10004");
                    BleUnlockManager2.clearUnlocking(mOwner);
                }
                break;

            //返回网关信息
            case 0x03:
                mOwner.bleHandler.removeCallbacks(mOwner.openTimeoutTask);
                Log.i(mOwner.tag, "ble event return gate infos");
                // Gate list results pass false as the unlock flag: null gives 10003, an empty list
                // 10006, anything else success with the list.
                List gateInfos = (ArrayList) msg.obj;
                if (gateInfos == null) {
                    mOwner.callback.onFailure(false, "10003");
                } else if (gateInfos.isEmpty()) {
                    mOwner.callback.onFailure(false, "10006");
                } else {
                    mOwner.callback.onSuccess(false, gateInfos);
                }
                BleUnlockManager2.clearUnlocking(mOwner);
                break;

            // unknown event
            default:
                // Unknown codes are only logged; the attempt stays open until another event or the
                // timeout.
                Log.w(mOwner.tag,"ble event ");
        }
        super.handleMessage(msg);
    }
}
