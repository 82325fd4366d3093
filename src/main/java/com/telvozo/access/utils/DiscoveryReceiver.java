/*
 * Listens to classic Bluetooth discovery broadcasts for BleUnlockManager. Start and finish
 * broadcasts are only logged. A found device is acted on only while a request is open and only
 * when its name equals mPassword. A match clears sMainHandler, cancels discovery and stores the
 * address in mSerialNumber. It also sets mIsReady so BleEventHandler allows one reconnect, and
 * calls connectDevice, the same steps DeviceScanCallback takes after an LE match.
 */
package com.telvozo.access.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

final class DiscoveryReceiver extends BroadcastReceiver {
    final BleUnlockManager manager;

    DiscoveryReceiver(BleUnlockManager bleUnlockManager) {
        manager = bleUnlockManager;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            Log.i(manager.TAG, "Start scanning...");
        }
        // Any action other than ACTION_FOUND ends here.
        if (!BluetoothDevice.ACTION_FOUND.equals(action)) {
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i(manager.TAG, "Scan finish...");
            }
            return;
        }
        if (!manager.mIsRequesting) {
            return;
        }
        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        if (bluetoothDevice != null) {
            Log.i(manager.TAG, "onReceive:device " + bluetoothDevice.getType() + ", " + bluetoothDevice.getName() + ", " + bluetoothDevice.getAddress() + ", " + bluetoothDevice.getUuids());
            // No service UUID or signal strength test is applied here, only the name match.
            if (bluetoothDevice.getName() != null && manager.mPassword.equals(bluetoothDevice.getName())) {
                // Passing null removes every pending callback and message on the shared main
                // handler.
                BleUnlockManager.sMainHandler.removeCallbacksAndMessages(null);
                if (manager.mBluetoothAdapter.isDiscovering()) {
                    manager.mBluetoothAdapter.cancelDiscovery();
                }
                manager.mSerialNumber = bluetoothDevice.getAddress();
                manager.mIsReady = true;
                manager.connectDevice(bluetoothDevice.getAddress());
            } 
        }
    }
}
