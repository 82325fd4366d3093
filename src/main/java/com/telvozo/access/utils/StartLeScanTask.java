/*
 * Starts a BLE scan on the operation's adapter that reports hits to mLeScanCallback, the same
 * callback StopLeScanTask passes to stop it.
 */
package com.telvozo.access.utils;

final class StartLeScanTask implements Runnable {
    StartLeScanTask(TelvozoBluetoothOperation operation) {
        this.operation = operation;
    }

    public final void run() {
        //开始搜索
        operation.mBluetoothAdapter.startLeScan(operation.mLeScanCallback);
    }

    final TelvozoBluetoothOperation operation;
}
