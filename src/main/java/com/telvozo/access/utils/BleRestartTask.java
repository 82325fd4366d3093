/*
 * Runnable that restarts classic discovery on the owner's adapter, cancelling any running
 * discovery before starting anew.
 */
package com.telvozo.access.utils;

final class BleRestartTask implements Runnable{

    final BleUnlockManager2 mOwner;

    BleRestartTask(BleUnlockManager2 owner){
        mOwner = owner;
    }

    @Override
    public final void run() {
        mOwner.bluetoothAdapter.cancelDiscovery();
        mOwner.bluetoothAdapter.startDiscovery();
    }
}
