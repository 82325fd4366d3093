/*
 * Routes BtSmartService notifications and request failures to a BleUnlockManager while
 * mSmartService is set. Only notifications whose service and characteristic UUIDs equal
 * UUID_ALT_SERVICE and UUID_ALT_CHARACTERISTIC reach handleReceivedPacket; others are ignored. A
 * failed client request of any id is logged and sent to mBleHandler as message 1 with no payload,
 * the number BleEventHandler treats as failure code 10010.
 */
package com.telvozo.access.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.telvozo.access.btsmart.BtSmartService;

import java.util.Arrays;
import java.util.UUID;

final class BleServiceLinkHandler extends Handler {
    final BleUnlockManager manager;

    /**
     * No looper is passed, so Handler binds to the looper of the constructing thread.
     */
    BleServiceLinkHandler(BleUnlockManager bleUnlockManager) {
        manager = bleUnlockManager;
    }

    @Override
    public final void handleMessage(Message message) {
        Log.i(manager.TAG, "BLELinkHandler msg.what = " + message.what);
        // After onServiceDisconnected clears mSmartService, messages still queued here are
        // dropped.
        if (manager.mSmartService != null) {
            switch (message.what) {
                case BtSmartService.ACTION_DATA_NOTIFY: // notification data received
                    Bundle data = message.getData();
                    UUID servUuid = ((ParcelUuid) data.getParcelable("SERVUUID")).getUuid();
                    UUID charUuid = ((ParcelUuid) data.getParcelable("CHARUUID")).getUuid();
                    // Equality is tested with compareTo == 0 on both UUIDs; a match on only one of
                    // them falls through to break.
                    if (servUuid.compareTo(BleUnlockManager.UUID_ALT_SERVICE) == 0 && charUuid.compareTo(BleUnlockManager.UUID_ALT_CHARACTERISTIC) == 0) {
                        byte[] cValue = data.getByteArray(BtSmartService.EXTRA_BLE_UUID_VALUE);
                        Log.i(manager.TAG, "BLE NOTIFY DATA = " + Arrays.toString(cValue));
                        manager.handleReceivedPacket(cValue);
                        return;
                    }
                    break;

                case BtSmartService.ACTION_REQUEST_FAILED:
                    int requestId = message.getData().getInt("CLIENTREQUESTID");
                    Log.v(manager.TAG, "EXTRA_CLIENT_REQUEST_ID = " + requestId);
                    switch (requestId) {
                        // Id 4 gets its own log text for a notification registration failure; the
                        // outcome is the same for every id.
                        case 4:
                            Log.w(manager.TAG, "Failed to register data notifiation: requestId = " + requestId);
                            break;
                        default:
                            Log.w(manager.TAG, "Failed to handle request with Id = " + requestId);
                            break;
                    }
                    if (manager.mBleHandler!= null) {
                        Message reabin = new Message();
                        // Unlike the link handler for BleUnlockManager2, no obj is attached here.
                        reabin.what = 1;
                        manager.mBleHandler.sendMessage(reabin);
                        return;
                    } else {
                        Log.w(manager.TAG, "ble handler is null");
                        return;
                    }

            }
        }
    }
}
