/*
 * Runnable fired when an unlock attempt runs out of time. If the owner is still unlocking, it
 * clears that state and reports failure code 10002. It then disconnects the service, removes every
 * pending callback and message on scanHandler, and cancels discovery if it is running.
 */
package com.telvozo.access.utils;

import android.util.Log;

final class BleTimeoutTask implements Runnable{

    final BleUnlockManager2 mOwner;

    BleTimeoutTask(BleUnlockManager2 owner) {
        this.mOwner = owner;
    }

    @Override
    public final void run() {
        Log.w(mOwner.tag, "ble timeout mIsRequest:" + mOwner.unlocking);
        if (mOwner.unlocking) {
            BleUnlockManager2.clearUnlocking(mOwner);
            mOwner.callback.onFailure(mOwner.unlockInfo.isUnlock(), "10002");
            mOwner.smartService.disconnect();

            // remove all scan handler callback
            mOwner.scanHandler.removeCallbacksAndMessages(null);

            // cancel discovery
            if (mOwner.bluetoothAdapter.isDiscovering()) {
                mOwner.bluetoothAdapter.cancelDiscovery();
            }
        }
    }
}
