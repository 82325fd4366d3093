/*
 * Reacts to connection events from the BLE service. When services are discovered, it enables
 * notifications on the link command characteristic, routed to mBleLinkHandler. It then clears the
 * receive buffer and sends an open packet built from the unlock info's card id and use type. A
 * GATT disconnect that happens during a request forwards the unlock info to the event handler as
 * message 2.
 */
package com.telvozo.access.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telvozo.access.btsmart.BtSmartService;
import com.telvozo.access.packet.BleCommandBuilder;

final class DeviceHandler2 extends Handler {
	DeviceHandler2(TelvozoBluetoothOperation operation) {
		this.operation = operation;
	}


	public final void handleMessage(Message msg) {
		Log.v(operation.TAG, "DeviceHandler msg.what = " + msg.what);
		if (operation.mService == null)
			return;
		switch (msg.what) {
		case BtSmartService.ACTION_BLE_SERVICES_DISCOVERED:
			operation.mService.enableNotify(TelvozoBluetoothOperation.UUID_GOOWI_BLELINK_SERVICE, TelvozoBluetoothOperation.UUID_GOOWI_BLELINK_COMMAND, operation.mBleLinkHandler);

			operation.mRecvBuf.delete(0, operation.mRecvBuf.length());
			byte data[] = BleCommandBuilder.getInstance().buildOpenPacket(operation.mUnlockInfo.getCardId(), operation.mUnlockInfo.getUseType());
			if (data != null) {
				Log.i(operation.TAG, "data length " + data.length);
				operation.transmitBlePacket(null, data);
			} else {
				Log.e(operation.TAG, " Bluetooth data invalid!");
			}
			break;

		case BtSmartService.ACTION_GATT_DISCONNECTED:
			// The disconnect is reported only when an event handler is set and mIsRequest is true;
			// otherwise it is ignored.
			if (operation.mBleEventHander == null || !operation.mIsRequest)
				break;
			Message messageById = new Message();
			messageById.what = 2;
			messageById.obj = operation.mUnlockInfo;
			operation.mBleEventHander.sendMessage(messageById);
			break;

		default:
			break;
		}

	}

	final TelvozoBluetoothOperation operation;
}
