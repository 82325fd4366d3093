/*
 * Cancels classic Bluetooth discovery on the adapter of the ScanTimeoutTask's operation if
 * discovery is running; ScanTimeoutTask posts it through runOnUiThread when it runs off the main
 * thread.
 */
package com.telvozo.access.utils;

final class CancelDiscoveryOnUiTask implements Runnable {
    final ScanTimeoutTask task;

    CancelDiscoveryOnUiTask(ScanTimeoutTask scantimeouttask) {
        task = scantimeouttask;
    }

    @Override
    public final void run() {
        if (task.operation.mBluetoothAdapter.isDiscovering()) {
            task.operation.mBluetoothAdapter.cancelDiscovery();
        }
    }
}
