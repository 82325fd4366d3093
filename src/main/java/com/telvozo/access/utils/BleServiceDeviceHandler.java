/*
 * Reacts to connection events from BtSmartService for a BleUnlockManager and does nothing while
 * mSmartService is null. When services are discovered, it turns on notifications for the alternate
 * service and characteristic, with replies going to mTransmitHandler. It then empties the receive
 * buffer and waits 800 ms. Next it fills the shared CardPacket singleton with fixed field values
 * plus a card id derived from mLockId, and sends the built packet through transmitBlePacket. A
 * GATT disconnect during an active request is forwarded to mBleHandler as message 2.
 */
package com.telvozo.access.utils;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.telvozo.access.btsmart.BtSmartService;
import com.telvozo.access.card.CardPacket;
import com.telvozo.access.protocol.codec.ByteCodec;

final class BleServiceDeviceHandler extends Handler {
    final BleUnlockManager manager;

    BleServiceDeviceHandler(BleUnlockManager bleUnlockManager) {
        manager = bleUnlockManager;
    }

    @Override
    public final void handleMessage(Message message) {
        Log.i(manager.TAG, "DeviceHandler msg.what = " + message.what);
        if (null == manager.mSmartService) {
            return;
        } else {
            switch (message.what) {
                case BtSmartService.ACTION_BLE_SERVICES_DISCOVERED:// Bluetooth connection successful
                    manager.mSmartService.enableNotify(BleUnlockManager.UUID_ALT_SERVICE, BleUnlockManager.UUID_ALT_CHARACTERISTIC, manager.mTransmitHandler);
                    //Clear the cached received data
                    manager.mReceivedData.delete(0, manager.mReceivedData.length());
                    try {
                        // Thread.sleep blocks this handler's thread for 800 ms before the packet
                        // is built, so no other message on this looper is handled meanwhile; an
                        // interrupt only prints the trace and carries on.
                        Thread.sleep(800);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    byte[] sectorAKey = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
                    byte[] sectorBKey = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
                    // Concatenating with an empty string yields text for any mLockId value. For
                    // example, 12345 becomes "12345", which isNumeric accepts and Long.valueOf
                    // turns into 12345L for longToBytes.
                    String lockId = manager.mLockId + "";
                    // When lockId is not all digits, cardId stays null and setCardId receives
                    // null.
                    byte[] cardId = null;
                    if (lockId!=null && ByteConverter.isNumeric(lockId)){
                        cardId= ByteCodec.longToBytes(Long.valueOf(lockId));
                    }

                    // CardPacket is a singleton, so every field this packet uses is set or cleared
                    // here; values left from an earlier build would otherwise end up in this
                    // packet.
                    CardPacket.getInstance().setCardType(new byte[]{6});
                    CardPacket.getInstance().setCardId(cardId);
                    CardPacket.getInstance().setCardUseType(new byte[]{1});
                    CardPacket.getInstance().setUserNum(new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF});
                    CardPacket.getInstance().setRightFloor(new byte[]{(byte)0xFF,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00,(byte)0x00});
                    CardPacket.getInstance().setStartTime(new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF});
                    CardPacket.getInstance().setEndTime(new byte[]{(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF});
                    CardPacket.getInstance().clearName();
                    CardPacket.getInstance().setFaceImgCount(new byte[]{(byte)0x00});
                    CardPacket.getInstance().setFaceCharacterCount(new byte[]{(byte)0x00});
                    CardPacket.getInstance().setSex(new byte[]{(byte)0x00});
                    CardPacket.getInstance().clearPhone();

                    CardPacket.getInstance().setCredentialsType(new byte[]{(byte)0x10});
                    CardPacket.getInstance().clearCredentials();

                    // Both key arrays are passed to build unchanged; a null result means no packet
                    // is transmitted and only an error is logged.
                    byte[] buffer = CardPacket.getInstance().build(sectorAKey, sectorBKey);

                    if (buffer != null) {
                        Log.i(manager.TAG, "data " + ByteCodec.bytesToHex(buffer));
                        manager.transmitBlePacket(buffer);
                        return;
                    } else {
                        Log.e(manager.TAG, " Bluetooth data invalid!");
                        return;
                    }
                case BtSmartService.ACTION_GATT_DISCONNECTED:// reported to the event handler as a connection failure
                    // The mIsRequesting check keeps a disconnect that happens after the request
                    // has ended from being reported.
                    if (manager.mBleHandler != null && manager.mIsRequesting) {
                        Message outime = new Message();
                        outime.what = 2;
                        manager.mBleHandler.sendMessage(outime);
                    }
                    break;
            }
        }
    }
}
