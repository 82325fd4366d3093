/*
 * Stops the BLE scan started with mLeScanCallback; passing that same callback object tells the
 * adapter which scan to stop.
 */
package com.telvozo.access.utils;

final class StopLeScanTask implements Runnable {
    StopLeScanTask(TelvozoBluetoothOperation operation) {
        this.operation = operation;
    }

    public final void run() {
        //停止搜索
        operation.mBluetoothAdapter.stopLeScan(operation.mLeScanCallback);
    }

    final TelvozoBluetoothOperation operation;
}
