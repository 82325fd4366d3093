package com.telvozo.access.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

final class BleLinkHandler extends Handler {
    final BleUnlockManager2 manager;

    private BleLinkHandler(BleUnlockManager2 bleUnlockManager2) {
        manager = bleUnlockManager2;
    }

    BleLinkHandler(BleUnlockManager2 bleUnlockManager2, byte ignored) {
        this(bleUnlockManager2);
    }

    @Override
    public final void handleMessage(Message message) {
        Log.i(manager.tag, new StringBuilder("BLELinkHandler msg.what = ").append(message.what).toString());
        if (manager.smartService != null) {
            switch (message.what) {
                case 3: // notification data received
                    Bundle data = message.getData();
                    UUID servUuid = ((ParcelUuid) data.getParcelable("SERVUUID")).getUuid();
                    UUID charUuid = ((ParcelUuid) data.getParcelable("CHARUUID")).getUuid();
                    if (servUuid.compareTo(BleUnlockManager2.serviceUuid) == 0 && charUuid.compareTo(BleUnlockManager2.characteristicUuid) == 0) {
                        byte[] cValue = data.getByteArray("CVALUE");
                        Log.i(manager.tag, new StringBuilder("BLE NOTIFY DATA = ").append(Arrays.toString(cValue)).toString());
                        BleUnlockManager2.handleResponsePacket(manager, cValue);
                        return;
                    }
                    break;

                case 5:
                    int requestId = message.getData().getInt("CLIENTREQUESTID");
                    Log.i(manager.tag, new StringBuilder("EXTRA_CLIENT_REQUEST_ID = ").append(String.valueOf(requestId)).toString());
                    switch (requestId) {
                        case 4:
                            Log.w(manager.tag, new StringBuilder("Failed to register data notifiation: requestId = ").append(String.valueOf(requestId)).toString());
                            break;
                        default:
                            Log.w(manager.tag,new StringBuilder("Failed to handle request with Id = ").append(String.valueOf(requestId)).toString());
                            break;
                    }
                    if (manager.bleHandler!= null) {
                        Message reabin = new Message();
                        reabin.what = 1;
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
