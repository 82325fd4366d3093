/*
 * Runnable that ends a BLE scan on the given BleUnlockManager2. It stops the scan first, then
 * handles the results of the search.
 */
package com.telvozo.access.utils;

/**
 * 低功耗扫描结束：停止扫描并处理扫描结果
 */
final class ScanStopTask implements Runnable {

    final BleUnlockManager2 mOwner;

    ScanStopTask(BleUnlockManager2 owner) {
        mOwner = owner;
    }

    @Override
    public final void run() {
        BleUnlockManager2.stopScan(mOwner);
        BleUnlockManager2.doAfterSearch(mOwner);
    }
}
