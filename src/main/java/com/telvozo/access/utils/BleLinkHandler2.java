/*
 * Dispatches messages posted by the BLE service. A data-notify message whose service and
 * characteristic UUIDs both match the link command pair passes its byte payload to the operation's
 * status-packet parser, while a request-failed message is only logged by its client request id.
 */
package com.telvozo.access.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.telvozo.access.btsmart.BtSmartService;

import java.util.Arrays;

final class BleLinkHandler2 extends Handler {
	BleLinkHandler2(TelvozoBluetoothOperation operation) {
		this.operation = operation;
	}

	public final void handleMessage(Message msg) {
		Log.v(operation.TAG, "BLELinkHandler msg.what = " + msg.what);
		// mService is set to null when the service disconnects, so any message that arrives after
		// unbinding is dropped here.
		if (operation.mService == null)
			return;
		switch (msg.what) {
		case BtSmartService.ACTION_DATA_NOTIFY:
			Bundle args = msg.getData();
			java.util.UUID servUUID = ((ParcelUuid) args.getParcelable("SERVUUID")).getUuid();
			java.util.UUID charUUID = ((ParcelUuid) args.getParcelable("CHARUUID")).getUuid();
			// BLE Notify返回Call back
			if (servUUID.compareTo(TelvozoBluetoothOperation.UUID_GOOWI_BLELINK_SERVICE) == 0 && charUUID.compareTo(TelvozoBluetoothOperation.UUID_GOOWI_BLELINK_COMMAND) == 0) {
				// This is reached only when both UUIDs are equal, since compareTo returns 0 only
				// then; notifications from other characteristics are ignored.
				byte[] recvData = args.getByteArray(BtSmartService.EXTRA_BLE_UUID_VALUE);
				Log.i(operation.TAG, "BLE NOTIFY DATA = " + Arrays.toString(recvData));
				operation.onStatusPacketReceived(recvData);
			}
			break;
		case BtSmartService.ACTION_REQUEST_FAILED:
			Bundle args2 = msg.getData();
			int requestId = args2.getInt("CLIENTREQUESTID");
			Log.v(operation.TAG, "EXTRA_CLIENT_REQUEST_ID = " + requestId);
			switch (requestId) {
			// The log text marks id 4 as notification registration; every other id gets the
			// generic warning.
			case 4:
				Log.w(operation.TAG, "Failed to register data notifiation: requestId = " + requestId);
				break;
			default:
				Log.w(operation.TAG, "Failed to handle request with Id = " + requestId);
				break;
			}
			break;

		default:
			break;
		}

	}

	final TelvozoBluetoothOperation operation;
}
