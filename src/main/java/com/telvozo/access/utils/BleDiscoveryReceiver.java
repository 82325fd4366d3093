/*
 * Broadcast receiver for classic Bluetooth discovery that adds found devices to the owner's scan
 * results. Discovery start and finish are only logged. A found device is handled only while the
 * owner's unlocking flag is set, the device extra is present and the RSSI is at least -90.
 * scannedAddresses is checked before scanResults and scannedAddresses are both appended, so each
 * address is recorded once and the two collections grow together.
 */
package com.telvozo.access.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.telvozo.access.entity.BleScanInfo;

final class BleDiscoveryReceiver extends BroadcastReceiver {

        final BleUnlockManager2 mOwner;

        BleDiscoveryReceiver(BleUnlockManager2 owner) {
            super();
            this.mOwner = owner;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                Log.i(mOwner.tag, "Start scanning...");
            }
            // device found
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //已经结束绑定，则不处理找到的设备
                if (!mOwner.unlocking) {
                    return;
                }
                // A missing RSSI extra defaults to -90, which still passes the threshold check
                // below.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                final short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) -90);
                if (device == null) {
                    return;
                }

                Log.i(mOwner.tag, "onReceive:device " + device.getType() + ", " + device.getName() + ", " + device.getAddress() + ", " + device.getUuids() + ", " + rssi);
                BleUnlockManager2.getServiceUuids();
                // find the Bluetooth lock
                if (rssi >= -90) {
                    if (!mOwner.scannedAddresses.contains(device.getAddress())) {
                        BleScanInfo info = new BleScanInfo();
                        // Unlike the LE callback, no service UUID is checked here, so any device
                        // in range is recorded; a null name is stored as an empty string.
                        info.name = device.getName() == null ? "" : device.getName();
                        info.address = device.getAddress();
                        info.setRssi(rssi);
                        Log.v(mOwner.tag, "ACTION_FOUND bleScanInfo.name:" + info.name + " bleScanInfo.address:" + info.address);
                        mOwner.scanResults.add(info);
                        mOwner.scannedAddresses.add(device.getAddress());
                    }
                }
            }
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.i(mOwner.tag, "Scan finish...");
            }
        }
    }
