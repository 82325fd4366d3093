/*
 * Ends a TelvozoBluetoothOperation request that is still open when it runs. It clears mIsRequest,
 * reports failure 10002 with a null gate id, closes mService, drops all pending work on the static
 * mHandler and cancels discovery on the main thread.
 */
package com.telvozo.access.utils;

import android.os.Looper;
import android.util.Log;

final class ScanTimeoutTask implements Runnable {
    final TelvozoBluetoothOperation operation;

    ScanTimeoutTask(TelvozoBluetoothOperation telvozoBluetoothOperation) {
        operation = telvozoBluetoothOperation;
    }

    @Override
    public final void run() {
        Log.w(operation.TAG, "ble timeout mIsRequest:" + operation.mIsRequest);
        if (operation.mIsRequest) {
            // Clearing the flag first makes UnlockEventHandler and ScanReceiver ignore anything
            // that arrives afterwards.
            operation.mIsRequest = false;
            TelvozoBluetoothOperation.mListener.onFailure(null, "10002");
            operation.mService.close();
            TelvozoBluetoothOperation.mHandler.removeCallbacksAndMessages(null);
            // On the main thread, discovery is cancelled directly; otherwise
            // CancelDiscoveryOnUiTask does it there.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                if (operation.mBluetoothAdapter.isDiscovering()) {
                    operation.mBluetoothAdapter.cancelDiscovery();
                }
            } else {
                operation.mContext.runOnUiThread(new CancelDiscoveryOnUiTask(this));
            }
        }
    }
}
