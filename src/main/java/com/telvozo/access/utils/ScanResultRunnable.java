/*
 * Carries one scan callback's device, RSSI and scan record from a background thread to the UI
 * thread. It applies the same filter as the callback's main-thread path: no filter, or a filter
 * UUID found among the parsed advertised UUIDs, plus an RSSI of -90 or more and an address not
 * seen before. Any change to these rules must be made in LeScanCallbackImpl as well.
 */
package com.telvozo.access.utils;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.telvozo.access.entity.BleScanInfo;

import java.util.List;
import java.util.UUID;

final class ScanResultRunnable implements Runnable {

	private final byte[] scanRecord;
	private final int rssi;
	private final BluetoothDevice device;

	ScanResultRunnable(LeScanCallbackImpl callback, byte scanRecord[], int rssi,
					   BluetoothDevice device) {
		this.callback = callback;
		this.scanRecord = scanRecord;
		this.rssi = rssi;
		this.device = device;
	}

	public final void run() {
		// 过滤请求
		boolean satisfy;
		UUID[] uuidFilter = callback.operation.uuidFilter();
		if (uuidFilter == null || uuidFilter.length == 0) {
			satisfy = true;
		} else {
			List serviceUUIDs = callback.operation.parseUUIDs(scanRecord);
			satisfy = false;
			UUID filters[] = uuidFilter;
			int count = filters.length;
			for (int index = 0; index < count; index++) {
				UUID uuid = filters[index];
				if (serviceUUIDs.contains(uuid)) {
					satisfy = true;
					break;
				}
			}

		}
		// The bound is inclusive, so rssi -90 passes and -91 is dropped.
		if (satisfy && rssi >= -90
				&& !callback.operation.mScanAddreses.contains(device.getAddress())) {
			BleScanInfo scanResult = new BleScanInfo();
			scanResult.name = device.getName() == null ? "" : device
					.getName();
			scanResult.address = device.getAddress();
			scanResult.setRssi(rssi);
			Log.v(callback.operation.TAG, "scanResult.name:" + scanResult.name
					+ " scanResult.address:" + scanResult.address);
			callback.operation.mScanResults.add(scanResult);
			callback.operation.mScanAddreses.add(device.getAddress());
		}
	}

	final LeScanCallbackImpl callback;

}
