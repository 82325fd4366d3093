/*
 * Collects devices found by classic Bluetooth discovery for TelvozoBluetoothOperation. Start and
 * finish broadcasts are only logged, and found-device broadcasts are recorded only while
 * mIsRequest is true. Each address is kept once: mScanAddreses remembers addresses already seen,
 * and mScanResults gets a BleScanInfo with name and address for each new one. Both collections
 * therefore grow together. Discovery is not stopped here.
 */
package com.telvozo.access.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telvozo.access.entity.BleScanInfo;

final class ScanReceiver extends BroadcastReceiver {
    final TelvozoBluetoothOperation operation;

    ScanReceiver(TelvozoBluetoothOperation telvozoBluetoothOperation) {
        operation = telvozoBluetoothOperation;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            Log.i(operation.TAG, "Start scanning...");
        }
        if (!BluetoothDevice.ACTION_FOUND.equals(action)) {
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i(operation.TAG, "Scan finish...");
            }
            return;
        }
        if (!operation.mIsRequest) {
            return;
        }
        BluetoothDevice bluetoothDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // When the broadcast has no RSSI extra, -90 is used; the value is only logged.
        short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) -90);
        if (bluetoothDevice != null) {
            Log.i(operation.TAG, "onReceive:device " + bluetoothDevice.getType() + ", " + bluetoothDevice.getName() + ", " + bluetoothDevice.getAddress() + ", " + bluetoothDevice.getUuids() + ", " + rssi);
            // A device reported twice in one scan is added once.
            if (!operation.mScanAddreses.contains(bluetoothDevice.getAddress())) {
                BleScanInfo bleScanInfo = new BleScanInfo();
                // A device without a name is stored with an empty string rather than null.
                bleScanInfo.name = null == bluetoothDevice.getName() ? "" : bluetoothDevice.getName();
                bleScanInfo.address = bluetoothDevice.getAddress();
                Log.v(operation.TAG, "ACTION_FOUND bleScanInfo.name:" + bleScanInfo.name + " bleScanInfo.address:" + bleScanInfo.address);
                operation.mScanResults.add(bleScanInfo);
                operation.mScanAddreses.add(bluetoothDevice.getAddress());
            }
        }
    }
}
