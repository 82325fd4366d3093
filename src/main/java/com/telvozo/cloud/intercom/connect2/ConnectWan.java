/*
 * Runs the wide-area socket channel to the intercom server as one shared instance, using the host
 * from IntercomConfig. After a successful connect it logs on. A logon reply of 0x01 marks the
 * channel LoggedOn, and if that reply never comes a 3-second timer drops the state to None.
 * Incoming bytes are split into protocol packets and dispatched by command code: heartbeats and
 * logon replies update the connection, while push messages are acknowledged and then, like
 * repeat-login notices, posted to MsgHandler on the main thread.
 */
package com.telvozo.cloud.intercom.connect2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvozo.cloud.intercom.common.IntercomConfig;
import com.telvozo.cloud.intercom.common.IntercomConstants;
import com.telvozo.cloud.intercom.common.IntercomUser;
import com.telvozo.cloud.intercom.engine.ByteUtils;
import com.telvozo.cloud.intercom.engine.DataPacketUtils;
import com.telvozo.cloud.intercom.protocol.AppLogonProtocol;
import com.telvozo.cloud.intercom.protocol.HeartbeatProtocol;
import com.telvozo.cloud.intercom.protocol.PushMsgProtocol;
import com.telvozo.cloud.intercom.connect.ProtocolPacket;
import com.telvozo.cloud.intercom.connect.SocketConnect;
import com.telvozo.core.utils.LogUtils;

import java.net.SocketException;
import java.util.Arrays;
import java.util.List;

/**
 * 套接字连接广域网通道
 */
public class ConnectWan extends SocketConnect {

    /**
     * Bound to the main looper, so CallManager callbacks run on the UI thread; the what codes 1
     * and 3 posted here must match MsgHandler's cases.
     */
    private MsgHandler msgHandler = new MsgHandler(Looper.getMainLooper());

    private ConnectWan() {
        // The host is copied from IntercomConfig when the singleton is built, which happens on the
        // first getInstance call.
        super(IntercomConfig.SingletonHolder.getInstance().host);
        this.logTag = ConnectWan.class.getSimpleName();
        this.serverHost = IntercomConfig.SingletonHolder.getInstance().host;
        LogUtils.v(this.logTag, "ConnectWan constructor");
    }

    static final class SingletonHolder {
        private static final ConnectWan INSTANCE = new ConnectWan();
    }

    /**
     * 获取单例实例
     * @return ConnectWan
     */
    public synchronized static ConnectWan getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private Handler timeoutHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            LogUtils.v(logTag, "connect handler handleMessage");
            switch (msg.what) {
                // 登录超时
                case 3:
                    // Posted 3000 ms after a logon request and removed only by a 0x01 logon reply,
                    // so reaching this means the logon was not confirmed in time.
                    LogUtils.v(logTag, "msg.what = logon_timeout");
                    setState(ConnectState.None);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public final void sendLogon() {
        LogUtils.v(logTag, "sendLogonData");
        // The logon protocol object is shared, so its user and password fields are filled just
        // before the request is built.
        AppLogonProtocol.getInstance().appUser = ByteUtils.getPaddedUsername();
        AppLogonProtocol.getInstance().appPwd = ByteUtils.getPaddedPassword();
        // The app ID combines the fixed APP code with the stored accountId; the server ID always
        // uses SERVER with 0.
        final byte[] appId = ByteUtils.deviceIdToBytes(IntercomConstants.APP, IntercomUser.getInstance().getAccountId());
        final byte[] serverId = ByteUtils.deviceIdToBytes(IntercomConstants.SERVER, 0L);
        final byte[] logonData = AppLogonProtocol.getInstance().getRequestData(appId, serverId);
        setState(ConnectState.LoggingOn);
        // The timer is scheduled before sendData, so a fast success reply finds it there to
        // cancel.
        timeoutHandler.sendEmptyMessageDelayed(3, 3000);
        sendData(logonData);
    }

    @Override
    public final void onConnectResult(boolean connected) {
        if (connected && socket != null) {
            try {
                // A zero SO timeout makes reads on the connected socket block with no time limit.
                socket.setSoTimeout(0);
            } catch (SocketException e) {
                e.printStackTrace();
            }
            logon();
        } else {
            connect();
        }
    }

    @Override
    public final void onReceive(byte[] received) {
        LogUtils.v(logTag, "handleRcvData Wan");
        // A buffer whose first byte, read unsigned, equals its own length is parsed as a single
        // packet, for example 24 bytes with received[0] == 24; anything else, including an empty
        // buffer, goes through DataPacketUtils.
        if (received.length > 0 && received.length == (received[0] & 0xff)) {
            LogUtils.v(logTag, "data.length == data[0] == " + received.length);
            ProtocolPacket pkg = ProtocolPacket.parse(received);
            handleProtocolData(pkg);
        } else {
            // The bytes are appended to DataPacketUtils, then every packet it returns is handled
            // in order; an empty list ends the call with nothing dispatched.
            DataPacketUtils.pushWanData(received);
            List<ProtocolPacket> pkgs = DataPacketUtils.pullAllProtocols();
            if (pkgs.size() == 0){
                LogUtils.i(logTag, "DataPkgUtils.pullWan() nothing, return.");
                return ;
            }
            for (ProtocolPacket pkg : pkgs) {
                handleProtocolData(pkg);
            }
        }
    }

    /**
     * 处理协议信息，分类 HEARTBEAT,PUSH_MSG,REPEAT_LOGIN
     *
     * @param pkg 数据包
     */
    private void handleProtocolData(ProtocolPacket pkg) {
        LogUtils.v(logTag, "handleProtocolData Wan");
        // A null packet is only logged, and a sourceId matching none of the four command codes
        // falls through and is ignored.
        if (pkg == null) {
            LogUtils.e(logTag, "no protocol to handle.");

        } else if (Arrays.equals(IntercomConstants.HEARTBEAT, pkg.sourceId)) {
            // The command code arrives in sourceId; a heartbeat counts as received whatever its
            // extraByte, which is only logged.
            boolean result = pkg.extraByte == (byte) 0x01;
            LogUtils.i(logTag, "wan heartbeat return " + result);
            onHeartbeatReceived();

        } else if (Arrays.equals(IntercomConstants.APP_LOGON, pkg.sourceId)) {
            LogUtils.i(logTag, "wan logon return " + pkg.extraByte);
            // Only 0x01 cancels the timeout; any other reply leaves it pending, so the state falls
            // back to None after 3 s.
            if (pkg.extraByte == (byte) 0x01) {
                timeoutHandler.removeMessages(3);
                setState(ConnectState.LoggedOn);
            }

        } else if (Arrays.equals(IntercomConstants.PUSH_MSG, pkg.sourceId)) {

            byte[] appId = ByteUtils.deviceIdToBytes(IntercomConstants.APP, IntercomUser.getInstance().getAccountId());
            byte[] serverId = ByteUtils.deviceIdToBytes(IntercomConstants.SERVER, 0L);

            // 1. send ack
            PushMsgProtocol.getInstance().pushSequence = pkg.targetId;
            // The ack goes out before the message is posted and carries the packet's targetId,
            // stored just above as the push sequence.
            sendData(PushMsgProtocol.getInstance().buildAck(appId, serverId));

            // 2. notify the message
            Message msg = msgHandler.obtainMessage();
            msg.what = 1;
            msg.obj = pkg.bodyData;
            msg.sendToTarget();

        } else if (Arrays.equals(IntercomConstants.REPEAT_LOGIN, pkg.sourceId)) {
            LogUtils.i(logTag, "user login somewhere else.");
            byte[] data = pkg.bodyData;
            int type = 0;
            // The type is the first body byte read unsigned, so 0xFF gives 255; a missing or empty
            // body gives 0.
            if (data != null && data.length > 0) {
                type = data[0] & 0xFF;
            }
            Message msg = msgHandler.obtainMessage();
            msg.what = 3;
            msg.arg1 = type;
            msg.sendToTarget();
        }
    }

    @Override
    public final void sendHeartbeat(byte[] heartbeat) {
        super.sendHeartbeat(heartbeat);
    }

    @Override
    public final byte[] createHeartbeatData() {
        // Built fresh on each call from the current accountId, with the same app and server IDs as
        // logon.
        byte[] appId = ByteUtils.deviceIdToBytes(IntercomConstants.APP, IntercomUser.getInstance().getAccountId());
        byte[] serverId = ByteUtils.deviceIdToBytes(IntercomConstants.SERVER, 0L);
        return HeartbeatProtocol.getInstance().getRequestData(appId, serverId);
    }

    @Override
    public final void onServerHostEmpty() {
        LogUtils.v(this.logTag, "onServerHostEmpty");
    }

}
