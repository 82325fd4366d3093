/*
 * Turns numbered result events for a BleUnlockManager request into listener callbacks on the
 * looper passed in, and ignores every message once mIsRequesting is false. Message 0 reports
 * success. Message 1, and a message 2 that allows no retry, report failure code 10010. Each of
 * these cancels mScanStopTask and calls release. A first message 2 that arrives while mIsReady is
 * set instead clears that flag and reconnects to the address saved in mSerialNumber, so each found
 * device gets one retry.
 */
package com.telvozo.access.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class BleEventHandler extends Handler {
    final BleUnlockManager manager;

    BleEventHandler(BleUnlockManager bleUnlockManager, Looper looper) {
        super(looper);
        manager = bleUnlockManager;
    }

    @Override
    public final void handleMessage(Message message) {
        Log.i(manager.TAG, "handle ble msg");
        // Messages that arrive after the request has ended are dropped without reporting any
        // outcome.
        if (manager.mIsRequesting) {
            switch (message.what) {
                default:
                    Log.w(manager.TAG, "ble event ");
                    break;

                case 0:
                    Log.i(manager.TAG, "ble event register success");
                    manager.mBleHandler.removeCallbacks(manager.mScanStopTask);
                    manager.mListener.onSuccess();
                    manager.release();
                    break;

                case 1:
                    Log.i(manager.TAG, "ble event NO_PERMISSION");
                    manager.mBleHandler.removeCallbacks(manager.mScanStopTask);
                    manager.mListener.onFailure("10010");
                    manager.release();
                    break;

                case 2:
                    Log.i(manager.TAG, "ble event CONNECT_FAIL");
                    // mIsReady is set to true where a matching device is found, so this branch
                    // runs at most once per find before the failure branch takes over.
                    if (manager.mIsReady) {
                        manager.mIsReady = false;
                        manager.connectDevice(manager.mSerialNumber);
                        break;
                    }else {
                        manager.mBleHandler.removeCallbacks(manager.mScanStopTask);
                        manager.mListener.onFailure("10010");
                        manager.release();
                        break;
                    }

            }
            // Handler's own handleMessage does nothing, so this call adds no behaviour.
            super.handleMessage(message);
        }
    }
}
