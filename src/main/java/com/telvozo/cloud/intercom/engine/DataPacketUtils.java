/*
 * Reassembles protocol packets from a byte stream. pushWanData appends each received chunk to the
 * static wanBuffer, and pullAllProtocols repeatedly cuts complete packets off its front. A packet
 * starts with the three bytes ProtocolPacket.MAGIC_HEAD, is taken as at least 36 bytes long, and
 * carries its total length as a little-endian int at offsets 13 to 16. All calls share the same
 * static buffer and usedWan counter, and bytes that do not yet form a packet stay buffered for a
 * later pull.
 */
package com.telvozo.cloud.intercom.engine;

import com.telvozo.cloud.intercom.connect.ProtocolPacket;
import com.telvozo.core.utils.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class DataPacketUtils {

    // 2000 bytes

    private static final int BYTEBUFFER_SIZE = 2000;

    /**
     * Number of valid bytes at the start of wanBuffer; new data is copied in at this offset, and
     * pulls remove bytes from the front.
     */
    static int usedWan = 0;

    static byte[] wanBuffer = new byte[BYTEBUFFER_SIZE];

    static int reserved = 0;

    static byte[] lanBuffer = new byte[BYTEBUFFER_SIZE];

    public static final void pushWanData(byte[] data) {
        LogUtils.v("DataPkgUtils", "pushWan");
        if (data == null) {
            LogUtils.w("DataPkgUtils", "no data to push.");
            return;
        }
        ByteUtils.logBytes("DataPkgUtils", "pushData", data);
        // A chunk larger than the whole buffer is dropped without touching the bytes already
        // buffered.
        if (data.length > BYTEBUFFER_SIZE) {
            LogUtils.v("DataPkgUtils", "data.length > BYTEBUFFER_SIZE");
            return;
        }
        // When the chunk does not fit after the buffered bytes, everything buffered is discarded
        // and the chunk is stored from offset 0. With 1900 bytes used, a 200-byte chunk resets
        // usedWan to 0, which then ends at 200.
        if (data.length > BYTEBUFFER_SIZE - usedWan) {
            LogUtils.v("DataPkgUtils", "data.length > BYTEBUFFER_SIZE - usedWan");
            usedWan = 0;
        }
        System.arraycopy(data, 0, wanBuffer, usedWan, data.length);
        LogUtils.v("DataPkgUtils", "usedWan before " + usedWan);
        usedWan += data.length;
        LogUtils.v("DataPkgUtils", "usedWan after " + usedWan);
    }

    public static final List<ProtocolPacket> pullAllProtocols() {
        LogUtils.v("DataPkgUtils", "pullWan");
        List<ProtocolPacket> result = new ArrayList<>();
        ProtocolPacket protocol;
        // Stops at the first null. pullOneProtocol returns null both when data runs out and after
        // it skips an invalid frame, so any bytes left behind wait for a later pull.
        while ((protocol = pullOneProtocol()) != null) {
            result.add(protocol);
        }
        LogUtils.i("DataPkgUtils", "pull get protocol list size = " + result.size());
        return result;
    }

    private static ProtocolPacket pullOneProtocol() {
        LogUtils.v("DataPkgUtils", "pullSingleWan");
        LogUtils.v("DataPkgUtils", "used " + usedWan);
        ProtocolPacket result = null;
        try {
            // A nonpositive count is reset to 0, so the next push writes from the start.
            if (usedWan <= 0) {
                LogUtils.w("DataPkgUtils", "usedWan <=0 return pull.");
                usedWan = 0;
                return null;
            }
            byte[] usedData = new byte[usedWan];
            System.arraycopy(wanBuffer, 0, usedData, 0, usedWan);
            ByteUtils.logBytes("DataPkgUtils", "usedData", usedData);
            // 36 is the minimum packet size throughout this method; with fewer bytes nothing is
            // consumed.
            if (usedWan < 36) {
                LogUtils.w("DataPkgUtils", "used = " + usedWan + ", < 36 not enough to pull.");
                return null;
            }
            // 同步
            int syncIndex = 0;
            byte[] syncBytes = new byte[3];
            // Tries each start offset from 0 to usedWan-3 for the three magic bytes. syncIndex is
            // incremented after each copy, so on a match it points one past the header start: a
            // header at offset 4 leaves syncIndex at 5.
            while (!Arrays.equals(ProtocolPacket.MAGIC_HEAD, syncBytes) && (syncIndex <= usedWan - 3)) {
                System.arraycopy(wanBuffer, syncIndex, syncBytes, 0, 3);
                syncIndex++;
            }
            // With no header anywhere, the whole buffer is discarded.
            if (!Arrays.equals(ProtocolPacket.MAGIC_HEAD, syncBytes)) {
                LogUtils.w("DataPkgUtils", "SYNC_HEADER not found");
                usedWan = 0;
                return null;
            }
            // 移除SYNC_HEADER之前的字节
            syncIndex--;
            int remained = usedWan - syncIndex;
            byte[] remainedData = new byte[remained];
            System.arraycopy(wanBuffer, syncIndex, remainedData, 0, remained);
            // Moves the header to offset 0 so later offsets, such as the length field at 13, are
            // relative to the packet start; if the header is already at 0, nothing moves.
            if (syncIndex > 0) {
                System.arraycopy(remainedData, 0, wanBuffer, 0, remained);
                usedWan = remained;
            }
            // The bytes before the header are already dropped at this point, but the packet is not
            // taken until at least 36 bytes are available from the header on.
            if (remained < 36) {
                LogUtils.w("DataPkgUtils", "remained = " + remained + ", < 36 not enough to pull.");
                return null;
            }
            byte[] lengthBytes = new byte[4];
            // The length counts from the first header byte, because the packet is later copied
            // from offset 0 with exactly this many bytes.
            System.arraycopy(wanBuffer, 13, lengthBytes, 0, 4);
            int protocolDataLength = ByteUtils.bytesToInt(lengthBytes);
            LogUtils.i("DataPkgUtils", "protocolDataLength " + protocolDataLength);
            // A length under 36 is treated as invalid: 36 bytes are skipped and null is returned,
            // and the next call resynchronises on the following header.
            if (protocolDataLength < 36) {
                LogUtils.w("DataPkgUtils", "protocol.length " + protocolDataLength + ", < 36 invalid.");
                protocolDataLength = 36;
            } else {
                // An incomplete packet stays buffered, with its header at offset 0, until more
                // data is pushed.
                if (protocolDataLength > usedWan) {
                    LogUtils.w("DataPkgUtils", "protocol.length " + protocolDataLength + ", remained " + usedWan + ", not enough.");
                    return null;
                }
                byte[] protocol = new byte[protocolDataLength];
                LogUtils.i("DataPkgUtils", "protocol.length " + protocolDataLength);
                System.arraycopy(wanBuffer, 0, protocol, 0, protocolDataLength);
                result = ProtocolPacket.parse(protocol);
                // If parsing fails, only 36 bytes are dropped rather than the declared length, and
                // the rest is resynchronised on the next call.
                if (result == null) {
                    LogUtils.w("DataPkgUtils", "BaseProtocol.parse get null");
                    protocolDataLength = 36;
                }
            }
            // Whatever follows the consumed bytes is moved to the front: 50 buffered bytes and a
            // 40-byte packet leave 10 bytes, with usedWan at 10.
            int remainedLength = usedWan - protocolDataLength;
            LogUtils.i("DataPkgUtils", "remainedLength " + remainedLength);
            if (remainedLength > 0) {
                byte[] remainedData2 = new byte[remainedLength];
                System.arraycopy(wanBuffer, protocolDataLength, remainedData2, 0, remainedLength);
                System.arraycopy(remainedData2, 0, wanBuffer, 0, remainedLength);
                usedWan = remainedLength;
            } else {
                usedWan = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

}
