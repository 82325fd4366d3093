/*
 * LE scan callback that records devices advertising the owner's required service. It parses the
 * raw scan record with BleUnlockManager2.uuidsFromAdvertisement and looks for the first UUID from
 * getServiceUuids in that list. Matching devices with an RSSI of at least -90 and an address not
 * yet in scannedAddresses are added to the owner's scanResults and scannedAddresses.
 */
package com.telvozo.access.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.telvozo.access.entity.BleScanInfo;

import java.util.List;
import java.util.UUID;

final class BleScanCallback implements BluetoothAdapter.LeScanCallback{

    final BleUnlockManager2 mOwner;

    BleScanCallback(BleUnlockManager2 owner){
        mOwner = owner;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

        Log.i(this.mOwner.tag, "device " + device.getType() + ", " + device.getName() + ", " + device.getAddress() + ", " + device.getUuids() + ", rssi " + rssi + ", scanRecord " + scanRecord.length);

        boolean hasRequiredService = false;
        final UUID[] serviceUuids = BleUnlockManager2.getServiceUuids();
        final List<UUID> advertisedUuids = BleUnlockManager2.uuidsFromAdvertisement(mOwner, scanRecord);
        // The loop body runs once, for index 0, so only the first UUID from getServiceUuids is
        // required.
        for (int i = 0; i <= 0; i++) {
            if (advertisedUuids.contains(serviceUuids[0])) {
                hasRequiredService = true;
                break;
            }
        }
        // find the Bluetooth lock
        if (hasRequiredService && rssi >= -90) {
            if (!this.mOwner.scannedAddresses.contains(device.getAddress())) {
                BleScanInfo info = new BleScanInfo();
                info.name = device.getName() == null ? "" : device.getName();
                info.address = device.getAddress();
                info.setRssi(rssi);
                Log.v(mOwner.tag, "mLeScanCallback scanResult.name:" + info.name + " scanResult.address:" + info.address);
                this.mOwner.scanResults.add(info);
                this.mOwner.scannedAddresses.add(device.getAddress());
            }
        }
    }
}
