/*
 * Routes notifications and request failures from BtSmartService to a BleUnlockManager2 while its
 * smartService is bound. A notification counts only when both its service UUID and its
 * characteristic UUID match the manager's static serviceUuid and characteristicUuid. Its byte
 * value then goes to handleResponsePacket, and other notifications are dropped. A failed client
 * request of any id is logged and turned into message 1 carrying the manager's unlockInfo, posted
 * to bleHandler so the outcome is decided there.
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

final class BleLinkHandler extends Handler {
    final BleUnlockManager2 manager;

    /**
     * Uses the no-argument Handler constructor, so messages run on the looper of the thread that
     * creates this object.
     */
    BleLinkHandler(BleUnlockManager2 bleUnlockManager2) {
        manager = bleUnlockManager2;
    }

    @Override
    public final void handleMessage(Message message) {
        Log.i(manager.tag, "BLELinkHandler msg.what = " + message.what);
        // With no bound service every message is ignored, failures included.
        if (manager.smartService != null) {
            switch (message.what) {
                case BtSmartService.ACTION_DATA_NOTIFY: // notification data received
                    Bundle data = message.getData();
                    UUID servUuid = ((ParcelUuid) data.getParcelable("SERVUUID")).getUuid();
                    UUID charUuid = ((ParcelUuid) data.getParcelable("CHARUUID")).getUuid();
                    // compareTo returning 0 means the UUIDs are equal, and both the service and
                    // the characteristic must match.
                    if (servUuid.compareTo(BleUnlockManager2.serviceUuid) == 0 && charUuid.compareTo(BleUnlockManager2.characteristicUuid) == 0) {
                        byte[] cValue = data.getByteArray(BtSmartService.EXTRA_BLE_UUID_VALUE);
                        Log.i(manager.tag, "BLE NOTIFY DATA = " + Arrays.toString(cValue));
                        BleUnlockManager2.handleResponsePacket(manager, cValue);
                        return;
                    }
                    break;

                case BtSmartService.ACTION_REQUEST_FAILED:
                    int requestId = message.getData().getInt("CLIENTREQUESTID");
                    Log.i(manager.tag, "EXTRA_CLIENT_REQUEST_ID = " + requestId);
                    // Request id 4 only changes the log text, marking a notification registration
                    // failure; every id leads to the same message below.
                    switch (requestId) {
                        case 4:
                            Log.w(manager.tag, "Failed to register data notifiation: requestId = " + requestId);
                            break;
                        default:
                            Log.w(manager.tag,"Failed to handle request with Id = " + requestId);
                            break;
                    }
                    if (manager.bleHandler!= null) {
                        Message reabin = new Message();
                        reabin.what = 1;
                        // The unlock info travels as obj, so the receiver gets this attempt's data
                        // along with the failure.
                        reabin.obj = manager.unlockInfo;
                        manager.bleHandler.sendMessage(reabin);
                        return;
                    } else {
                        Log.w(manager.tag, "ble handler is null");
                        return;
                    }

            }
        }
    }
}
