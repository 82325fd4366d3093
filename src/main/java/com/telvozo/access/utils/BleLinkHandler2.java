package com.telvozo.access.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Arrays;

final class BleLinkHandler2 extends Handler {
	private BleLinkHandler2(TelvozoBluetoothOperation operation) {
		this.operation = operation;
	}

	public final void handleMessage(Message msg) {
		Log.v(operation.TAG, "BLELinkHandler msg.what = " + msg.what);
		if (operation.mService == null)
			return;
		switch (msg.what) {
		case 3: // '\003'
			Bundle args = msg.getData();
			java.util.UUID servUUID = ((ParcelUuid) args.getParcelable("SERVUUID")).getUuid();
			java.util.UUID charUUID = ((ParcelUuid) args.getParcelable("CHARUUID")).getUuid();
			// BLE Notify返回Call back
			if (servUUID.compareTo(TelvozoBluetoothOperation.UUID_GOOWI_BLELINK_SERVICE) == 0 && charUUID.compareTo(TelvozoBluetoothOperation.UUID_GOOWI_BLELINK_COMMAND) == 0) {
				byte[] recvData = args.getByteArray("CVALUE");
				Log.i(operation.TAG, "BLE NOTIFY DATA = " + Arrays.toString(recvData));
				operation.onStatusPacketReceived(recvData);
			}
			break;
		case 5: // '\005'
			Bundle args2 = msg.getData();
			int httpRetId = args2.getInt("CLIENTREQUESTID");
			Log.v(operation.TAG, "EXTRA_CLIENT_REQUEST_ID = " + String.valueOf(httpRetId));
			switch (httpRetId) {
			case 4: // '\004'
				Log.w(operation.TAG, (new StringBuilder("Failed to register data notifiation: requestId = ")).append(String.valueOf(httpRetId)).toString());
				break;
			default:
				Log.w(operation.TAG, (new StringBuilder("Failed to handle request with Id = ")).append(String.valueOf(httpRetId)).toString());
				break;
			}
			break;

		default:
			break;
		}

	}

	BleLinkHandler2(TelvozoBluetoothOperation operation, byte markup) {
		this(operation);
	}

	final TelvozoBluetoothOperation operation;
}
