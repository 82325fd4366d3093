/*
 * Handles connection events from BtSmartService for a BleUnlockManager2 and ignores all of them
 * while smartService is null. On service discovery, it enables notifications on the manager's
 * service and characteristic, with replies going to packetHandler, and empties responseBuffer. It
 * then builds an open packet from the card id and use type in unlockInfo and sends it with
 * transmitBlePacket. A GATT disconnect while unlocking is true is forwarded to bleHandler as
 * message 2 carrying unlockInfo.
 */
package com.telvozo.access.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telvozo.access.btsmart.BtSmartService;
import com.telvozo.access.packet.BleCommandBuilder;

final class DeviceHandler extends Handler {
    final BleUnlockManager2 manager;

    DeviceHandler(BleUnlockManager2 bleUnlockManager2) {
        manager = bleUnlockManager2;
    }

    @Override
    public final void handleMessage(Message message) {
        Log.i(manager.tag, "DeviceHandler msg.what = " + message.what);
        if (null == manager.smartService) {
            return;
        } else {
            switch (message.what) {
                case BtSmartService.ACTION_BLE_SERVICES_DISCOVERED:// Bluetooth connection successful
                    manager.smartService.enableNotify(BleUnlockManager2.serviceUuid, BleUnlockManager2.characteristicUuid, manager.packetHandler);
                        /* Clear the cached response data */
                    manager.responseBuffer.delete(0, manager.responseBuffer.length());

                    BleCommandBuilder bleCommandBuilder = BleCommandBuilder.getInstance();
                    // Unlike BleServiceDeviceHandler, there is no delay between enabling
                    // notifications and sending.
                    byte[] buffer = bleCommandBuilder.buildOpenPacket(manager.unlockInfo.getCardId(), manager.unlockInfo.getUseType());
                    // A null packet is only logged; nothing is sent and no failure message is
                    // posted.
                    if (buffer != null) {
                        Log.i(manager.tag, "data " + CryptoUtil.toHex(buffer));
                        BleUnlockManager2.transmitBlePacket(manager, buffer);
                        return;
                    } else {
                        Log.e(manager.tag, " Bluetooth data invalid!");
                        return;
                    }
                case BtSmartService.ACTION_GATT_DISCONNECTED:// reported to the event handler as a connection failure
                    if (manager.bleHandler != null && manager.unlocking) {
                        Message outime = new Message();
                        outime.what = 2;
                        // unlockInfo rides along so the receiver gets this attempt's data with the
                        // failure.
                        outime.obj = manager.unlockInfo;
                        manager.bleHandler.sendMessage(outime);
                    }
                    break;
            }
        }
    }
}
