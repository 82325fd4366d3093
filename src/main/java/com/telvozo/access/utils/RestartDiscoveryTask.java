/*
 * Switches BleUnlockManager from LE scanning to classic discovery. It stops the LE scan that uses
 * mScanCallback and starts discovery unless discovery is already running.
 */
package com.telvozo.access.utils;

final class RestartDiscoveryTask implements Runnable {
    final BleUnlockManager manager;

    RestartDiscoveryTask(BleUnlockManager bleUnlockManager) {
        manager = bleUnlockManager;
    }

    @Override
    public final void run() {
        manager.mBluetoothAdapter.stopLeScan(manager.mScanCallback);

        if (!manager.mBluetoothAdapter.isDiscovering()) {
            manager.mBluetoothAdapter.startDiscovery();
        }
    }
}
