/*
 * Provides the heartbeat packet as a lazily created singleton that only sets sourceId to HEARTBEAT
 * and inherits body and header building from ProtocolPacket unchanged.
 */
package com.telvozo.cloud.intercom.protocol;

import com.telvozo.cloud.intercom.connect.ProtocolPacket;
import com.telvozo.cloud.intercom.common.IntercomConstants;

public final class HeartbeatProtocol extends ProtocolPacket {

    private HeartbeatProtocol() {
        super();
        sourceId = IntercomConstants.HEARTBEAT;
    }

    final static class HeartbeatHolder {
        private static final HeartbeatProtocol instance = new HeartbeatProtocol();
    }

    public static synchronized HeartbeatProtocol getInstance() {
        return HeartbeatHolder.instance;
    }

}
