/*
 * Cancels classic Bluetooth discovery on the operation's adapter when discovery is in progress and
 * does nothing otherwise.
 */
package com.telvozo.access.utils;

final class CancelDiscoveryTask implements Runnable {
    final TelvozoBluetoothOperation operation;

    CancelDiscoveryTask(TelvozoBluetoothOperation telvozoBluetoothOperation) {
        operation = telvozoBluetoothOperation;
    }

    @Override
    public final void run() {
        if (operation.mBluetoothAdapter.isDiscovering()) {
            operation.mBluetoothAdapter.cancelDiscovery();
        }
    }
}
