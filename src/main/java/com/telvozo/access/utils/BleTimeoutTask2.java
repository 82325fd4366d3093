/*
 * Ends a BleUnlockManager request that is still open when it runs. It releases the manager, stops
 * the LE scan and any classic discovery, closes the smart service and reports failure code 10002
 * to the listener. Nothing happens if mIsRequesting is already false.
 */
package com.telvozo.access.utils;

import android.util.Log;

final class BleTimeoutTask2 implements Runnable {
    final BleUnlockManager manager;

    BleTimeoutTask2(BleUnlockManager bleUnlockManager) {
        manager = bleUnlockManager;
    }

    @Override
    public final void run() {
        Log.w(manager.TAG, "ble timeout mIsRequest:" + manager.mIsRequesting);
        if (manager.mIsRequesting) {
            manager.release();
            manager.mBluetoothAdapter.stopLeScan(manager.mScanCallback);

            if (manager.mBluetoothAdapter.isDiscovering()) {
                manager.mBluetoothAdapter.cancelDiscovery();
            }
            manager.mSmartService.close();
            manager.mListener.onFailure("10002");
        }
    }
}
