/*
 * Collects BLE scan hits into the operation's result list. To be kept, a hit must advertise at
 * least one filter UUID, unless the filter is null or empty. It must also have an RSSI of at least
 * -90 and an address not already in mScanAddreses. A callback on any thread other than the main
 * one is posted to the UI thread through ScanResultRunnable, which applies the same checks, so
 * both lists are changed only on the main thread.
 */
package com.telvozo.access.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.util.Log;

import com.telvozo.access.entity.BleScanInfo;

import java.util.List;
import java.util.UUID;

final class LeScanCallbackImpl implements BluetoothAdapter.LeScanCallback {
    LeScanCallbackImpl(TelvozoBluetoothOperation operation) {
        this.operation = operation;
    }

    /**
     * 搜索到设备
     * @param device 搜索到的设备
     * @param rssi   设备信号强度
     * @param scanRecord
     */
    public final void onLeScan(BluetoothDevice device, int rssi, byte scanRecord[]) {
        Log.v(operation.TAG, "device " + device.getType() + ", " + device.getName() + ", "
                + device.getAddress() + ", " + device.getUuids() + ", rssi " + rssi);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 过滤请求
            boolean satisfy;
            UUID[] uuidFilter = operation.uuidFilter();
            if (uuidFilter == null || uuidFilter.length == 0) {
                // 不过滤任何设备
                satisfy = true;
            } else {
                // 过滤设备必需包含服务UUID
                List serviceUUIDs = operation.parseUUIDs(scanRecord);
                // Example: with filter {A, B}, an advertised list {B} matches on B, while {C}
                // leaves satisfy false.
                satisfy = false;
                for (UUID uuid : uuidFilter)
                    if (serviceUUIDs.contains(uuid)) {
                        satisfy = true;
                        break;
                    }
            }
            // 是否符合条件
            if (satisfy && rssi >= -90 // 设备信号要强烈
                    && !operation.mScanAddreses.contains(device.getAddress())) {
                // 保存搜索到的设备
                BleScanInfo scanResult = new BleScanInfo();
                scanResult.name = device.getName() == null ? "" : device.getName();
                scanResult.address = device.getAddress();
                scanResult.setRssi(rssi);
                Log.v(operation.TAG, "mLeScanCallback scanResult.name:" + scanResult.name + " scanResult.address:" + scanResult.address);
                operation.mScanResults.add(scanResult);
                // Recording the address rejects later advertisements from the same device, even if
                // a later one arrives with a stronger signal.
                operation.mScanAddreses.add(device.getAddress());
            }
        } else {
            operation.mContext.runOnUiThread(new ScanResultRunnable(this, scanRecord, rssi, device));
        }
    }

    final TelvozoBluetoothOperation operation;
}
