/*
 * Builds push message packets from one shared instance. The body is always the single byte 0x01.
 * buildHead is overridden so that the caller-set 4-byte pushSequence is placed right after
 * sourceId, and buildAck switches type to 0x01 and then reuses the base request assembly.
 */
package com.telvozo.cloud.intercom.protocol;

import com.telvozo.cloud.intercom.connect.ProtocolPacket;
import com.telvozo.cloud.intercom.common.IntercomConstants;
import com.telvozo.cloud.intercom.engine.ByteUtils;
import com.telvozo.core.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class PushMsgProtocol extends ProtocolPacket {

    public byte[] pushSequence;

    private PushMsgProtocol() {
        super();
        sourceId = IntercomConstants.PUSH_MSG;
    }

    final static class PushMsgHolder {
        private static final PushMsgProtocol instance = new PushMsgProtocol();
    }

    public static synchronized PushMsgProtocol getInstance() {
        return PushMsgHolder.instance;
    }

    @Override
    public final boolean buildBody() {

        bodyData = new byte[]{0x01};
        return true;
    }

    @Override
    public final synchronized boolean buildHead(byte[] sessionId, byte[] sourceAddr) {

        boolean result = false;

        // pushSequence must be exactly 4 bytes; otherwise no header is produced and false is
        // returned.
        if (pushSequence == null || pushSequence.length != 4) {
            LogUtils.e("PushMsgProtocol", "bSessionId invalid, cancel.");

        } else {

            ByteBuffer buffer = ByteBuffer.allocate(headLength);
            buffer.put(MAGIC_HEAD);
            buffer.put(version);

            buffer.put(sourceId);

            buffer.put(pushSequence);

            buffer.put(type);
            buffer.put(subType);
            // The length field is the total packet size, head plus tail plus body, written
            // little-endian. With the 1-byte body it is headLength + tailLength + 1, which means
            // bodyData must be built before this runs.
            buffer.put(ByteUtils.intToBytes(headLength + tailLength + bodyData.length, ByteOrder.LITTLE_ENDIAN));
            buffer.put(sessionId);
            buffer.put(sourceAddr);

            headData = buffer.array();
            result = true;
        }

        return result;
    }

    public final byte[] buildAck(byte[] sessionId, byte[] sourceAddr) {
        // type is a field on the shared instance and nothing here resets it, so packets built
        // later from the same instance still carry 0x01.
        type = 0x01;
        return super.getRequestData(sessionId, sourceAddr);
    }

}
