/*
 * Starts classic Bluetooth discovery on the operation's adapter when run, and skips the call if
 * discovery is already in progress.
 */
package com.telvozo.access.utils;

final class StartDiscoveryTask implements Runnable {
    StartDiscoveryTask(TelvozoBluetoothOperation operation) {
        this.operation = operation;
    }

    public final void run() {
        //如果未正在搜索，就开始搜索
        if (!operation.mBluetoothAdapter.isDiscovering())
            operation.mBluetoothAdapter.startDiscovery();
    }

    final TelvozoBluetoothOperation operation;
}
