package com.telvozo.access.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Arrays;
import java.util.UUID;

final class BleServiceLinkHandler extends Handler {
    final BleUnlockManager manager;

    private BleServiceLinkHandler(BleUnlockManager bleUnlockManager) {
        manager = bleUnlockManager;
    }

    BleServiceLinkHandler(BleUnlockManager bleUnlockManager, byte ignored) {
        this(bleUnlockManager);
    }

    @Override
    public final void handleMessage(Message message) {
        Log.i(manager.TAG, new StringBuilder("BLELinkHandler msg.what = ").append(message.what).toString());
        if (manager.mSmartService != null) {
            switch (message.what) {
                case 3: // notification data received
                    Bundle data = message.getData();
                    UUID servUuid = ((ParcelUuid) data.getParcelable("SERVUUID")).getUuid();
                    UUID charUuid = ((ParcelUuid) data.getParcelable("CHARUUID")).getUuid();
                    if (servUuid.compareTo(BleUnlockManager.UUID_ALT_SERVICE) == 0 && charUuid.compareTo(BleUnlockManager.UUID_ALT_CHARACTERISTIC) == 0) {
                        byte[] cValue = data.getByteArray("CVALUE");
                        Log.i(manager.TAG, new StringBuilder("BLE NOTIFY DATA = ").append(Arrays.toString(cValue)).toString());
                        manager.handleReceivedPacket(cValue);
                        return;
                    }
                    break;

                case 5:
                    int requestId = message.getData().getInt("CLIENTREQUESTID");
                    Log.v(manager.TAG, new StringBuilder("EXTRA_CLIENT_REQUEST_ID = ").append(String.valueOf(requestId)).toString());
                    switch (requestId) {
                        case 4:
                            Log.w(manager.TAG, new StringBuilder("Failed to register data notifiation: requestId = ").append(String.valueOf(requestId)).toString());
                            break;
                        default:
                            Log.w(manager.TAG, new StringBuilder("Failed to handle request with Id = ").append(String.valueOf(requestId)).toString());
                            break;
                    }
                    if (manager.mBleHandler!= null) {
                        Message reabin = new Message();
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
