/*
 * Checks each BLE scan result for BleUnlockManager and starts a connection on an acceptable one. A
 * device qualifies when its advertised service UUIDs include the first entry of getServiceUuids,
 * its RSSI is at least -90 and its name equals mPassword. On a match, pending work on sMainHandler
 * is cleared, the LE scan is stopped and the address is saved in mSerialNumber. mIsReady is then
 * set to allow one reconnect, and connectDevice is called.
 */
package com.telvozo.access.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.List;
import java.util.UUID;

final class DeviceScanCallback implements BluetoothAdapter.LeScanCallback {
    final BleUnlockManager manager;

    DeviceScanCallback(BleUnlockManager bleUnlockManager) {
        manager = bleUnlockManager;
    }

    @Override
    public final void onLeScan(BluetoothDevice bluetoothdevice, int i, byte[] scanRecord) {
        boolean r = false;
        Log.i(manager.TAG, "device " + bluetoothdevice.getType() + ", " + bluetoothdevice.getName() + ", " + bluetoothdevice.getAddress() + ", " + bluetoothdevice.getUuids() + ", rssi " + i);
        UUID serviceUuids[] = BleUnlockManager.getServiceUuids();
        List list = manager.parseServiceUuids(scanRecord);
        // The loop body runs once, for index 0 only, so only serviceUuids[0] is tested.
        for (byte index = 0; index <= 0; index++) {
            if (list.contains(serviceUuids[0])) {
                r = true;
            }
        }
        // Signal example: -85 passes and -95 is rejected; unlike DiscoveryReceiver, mIsRequesting
        // is not checked here.
        if (r && i >= -90 && bluetoothdevice.getName() != null && manager.mPassword.equals(bluetoothdevice.getName())) {
            BleUnlockManager.sMainHandler.removeCallbacksAndMessages(null);
            manager.mBluetoothAdapter.stopLeScan(manager.mScanCallback);
            manager.mSerialNumber = bluetoothdevice.getAddress();
            manager.mIsReady = true;
            manager.connectDevice(bluetoothdevice.getAddress());
        } 
    }
}
