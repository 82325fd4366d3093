/*
 * Ends a scan when run: it stops the BLE scan first, then calls doAfterSearch to handle the
 * collected results.
 */
package com.telvozo.access.utils;

final class ScanTimeoutTask2 implements Runnable {
    ScanTimeoutTask2(TelvozoBluetoothOperation operation) {
        this.operation = operation;
    }

    public final void run() {
        // 停止扫描并处理扫描结果
        operation.scanLeDevice(false);
        operation.doAfterSearch();
    }

    final TelvozoBluetoothOperation operation;
}
