/*
 * Turns numbered outcome messages for a TelvozoBluetoothOperation request into calls on the static
 * listener, on the looper given to the constructor, and drops every message while mIsRequest is
 * false. Messages 0, 1 and 2 carry an UnlockInfo whose gate id goes to the listener. Message 3
 * carries a list of gate infos for selection. Each final outcome cancels the pending timeout on
 * mBleEventHander and clears mIsRequest, so one outcome is reported per request.
 */
package com.telvozo.access.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.telvozo.access.entity.UnlockInfo;

import java.util.ArrayList;

final class UnlockEventHandler extends Handler {
    final TelvozoBluetoothOperation operation;

    UnlockEventHandler(TelvozoBluetoothOperation telvozoBluetoothOperation, Looper looper) {
        super(looper);
        operation = telvozoBluetoothOperation;
    }

    @Override
    public final void handleMessage(Message message) {
        Log.i(operation.TAG, "handle ble msg");
        if (operation.mIsRequest) {
            switch (message.what) {
                default:
                    Log.w(operation.TAG, "ble event ");
                    break;

                case 0:
                    // The timeout is removed before the listener runs, so it cannot also fire for
                    // this request.
                    operation.mBleEventHander.removeCallbacks(operation.timeout);
                    Log.i(operation.TAG, "ble event unlock success");
                    UnlockInfo neInfo = (UnlockInfo) message.obj;
                    TelvozoBluetoothOperation.mListener.onSuccess(neInfo.getGateInfo().getId());
                    operation.mIsRequest = false;
                    break;

                case 1:
                    operation.mBleEventHander.removeCallbacks(operation.timeout);
                    Log.i(operation.TAG, "ble event NO_PERMISSION");
                    UnlockInfo unlockInfo = (UnlockInfo) message.obj;
                    // Failure code 10006, reported with the gate's id.
                    TelvozoBluetoothOperation.mListener.onFailure(unlockInfo.getGateInfo().getId(), "10006");
                    operation.mIsRequest = false;
                    break;

                case 2:
                    Log.i(operation.TAG, "ble event CONNECT_FAIL");
                    UnlockInfo unlockInfo2 = (UnlockInfo) message.obj;
                    // mIsReConnect allows a single retry. It is cleared and requestUnlock is
                    // called with the gate's MAC address, while the timeout stays armed and
                    // mIsRequest stays true for the new attempt.
                    if (operation.mIsReConnect) {
                        operation.mIsReConnect = false;
                        operation.requestUnlock(unlockInfo2.getGateInfo().getMacAddress());
                        break;
                    }
                    operation.mBleEventHander.removeCallbacks(operation.timeout);
                    // Code 10004 is reported once no retry is left.
                    TelvozoBluetoothOperation.mListener.onFailure(unlockInfo2.getGateInfo().getId(), "10004");
                    operation.mIsRequest = false;
                    break;


                case 3:
                    operation.mBleEventHander.removeCallbacks(operation.timeout);
                    Log.i(operation.TAG, "ble event return gate infos");
                    ArrayList infos = (ArrayList) message.obj;
                    // Outcome by list: null gives 10003, empty gives 10006 (the same code as
                    // message 1), and a non-empty list goes to onSelect.
                    if (null == infos) {
                        TelvozoBluetoothOperation.mListener.onFailure(null, "10003");
                        operation.mIsRequest = false;
                        break;
                    }
                    if (infos.isEmpty()) {
                        TelvozoBluetoothOperation.mListener.onFailure(null, "10006");
                        operation.mIsRequest = false;
                        break;
                    }
                    TelvozoBluetoothOperation.mListener.onSelect(infos);
                    operation.mIsRequest = false;
                    break;
            }
            // The base Handler implementation is empty, so this call changes nothing.
            super.handleMessage(message);
        }
    }
}
