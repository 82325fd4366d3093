/*
 * Builds and parses the binary frames of the intercom protocol, which have a 33-byte head, an
 * optional body and a 3-byte tail of end mark plus checksum. For sending, getRequestData calls
 * buildBody, then buildHead, then computes the checksum over head, body and end mark and joins the
 * three parts. For receiving, parse splits a raw frame into fields on a fresh instance.
 * innerCallback instead handles text responses: it reads the return code at offset 33 and passes
 * the stripped body to callback. The sequence counter is static and shared by every packet.
 */
package com.telvozo.cloud.intercom.connect;

import com.telvozo.cloud.intercom.common.IntercomConstants;
import com.telvozo.cloud.intercom.request.RequestCallback;
import com.telvozo.cloud.intercom.engine.ByteUtils;
import com.telvozo.core.utils.LogUtils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 数据头头部：3 字节标志 + 2 字节版本标识码 + 2 字节数据源HostId + 4 字节序列化标识 + 1 字节消息类型 + 1 字节消息子类型 + 4 字节数据长度 + 8 字节时间戳 + 8 字节会话ID Cookie</br>
 * 
 * 数据尾部：2 字节结束标志 0xFF 0xFF + 1 字节校验码（对头部、消息体和结束标志做累加校验）</br>
 * 
 */
public class ProtocolPacket {
    /**
     * Receives the final outcome of getRequestData failures and of innerCallback responses; every
     * use checks it for null first, so leaving it unset simply discards results.
     */
    protected ProtocolCallback callback;

    // 数据头长度
    protected int headLength = 33;
    // 数据尾长度
    protected int tailLength = 3;
    /**
     * 37 bytes: 33 head + 3 tail + the one return-code byte that responses carry; innerCallback
     * rejects anything shorter.
     */
    protected int totalHeaderSize = headLength + tailLength + 1; // +1是错误码

    // 固定长度数据，标识平台和通信双方
    // 数据头固定前导
    public static final byte[] MAGIC_HEAD = { -47, -46, -43 };
    // 2 字节版本标识码
    public byte[] version = IntercomConstants.PROTOCOL_VER;
    // 2 字节数据源ID
    public byte[] sourceId;
    // 4 字节序列化标识（解析得到）
    public byte[] targetId;

    // 4 字节序列化标识
    private static int sequenceNumber = 1;
    // 数据尾结束标志
    public byte[] endMark = { -1, -1 };

    // 1 字节消息类型
    public byte type = 0;
    // 1 字节消息子类型
    public byte subType = 0;
    // 4 字节数据总长度
    public int totalLength;

    // 1 字节服务端返回码
    public byte extraByte;

    // 8 字节数据时间戳
    public byte[] timestamp;
    // 8 字节会话ID Cookie
    public byte[] sessionId;

    // 消息体长度
    public int bodyLength;
    // 消息体
    public byte[] bodyData;

    // 完整的原始数据
    public byte[] rawData;
    /**
     * The 33-byte head, built by buildHead or copied out of the frame by parse.
     */
    public byte[] headData;
    // 1 字节效验码
    public byte checksum;
    // 数据尾
    public byte[] tailData;

    // 用于接收外部传递的响应信息
    protected RequestCallback innerCallback = new RequestCallback() {
        @Override
        public void onSuccess(String responseText) {
            byte[] responseData;
            try {
                // Responses arrive as text and are turned back into bytes with the protocol
                // charset; an unsupported charset ends in the catch below with onFail(-1).
                responseData = responseText.getBytes(IntercomConstants.GETBYTES_CHARSETNAME);
                if (responseData == null) {
                    LogUtils.e("BaseProtocol", "responseData = null.");
                    if (callback != null) {
                        callback.onFail(-1);
                    }
                } else if (responseData.length < totalHeaderSize) {
                    LogUtils.e("BaseProtocol", "responseData length = " + responseData.length + ", should be "
                            + totalHeaderSize + " at least.");
                    if (callback != null) {
                        callback.onFail(-1);
                    }
                } else {
                    // 第33位（从0开始）是服务端返回的错误码
                    extraByte = responseData[33];
                    // Return code 1 means success; any other value is handed to onFail as the
                    // result code.
                    if (extraByte == 1) {
                        // 剥离data body数据，回调给调用者
                        if (callback != null) {
                            // The body is everything between the return code and the 3-byte tail:
                            // for a 45-byte response, 45 - 33 - 3 - 1 = 8 bytes are copied from
                            // index 34 through 41.
                            byte[] bodyData = new byte[responseData.length - 33 - 3 - 1];
                            System.arraycopy(responseData, 33 + 1, bodyData, 0, bodyData.length);
                            callback.onSuccess(bodyData);
                        }
                    } else {
                        if (callback != null) {
                            callback.onFail(extraByte);
                        }
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onFail(-1);
                }
            }
        }

        @Override
        public void onFail(int resultCode) {
            if (callback != null) {
                callback.onFail(resultCode);
            }
        }

        @Override
        public void onCookieExpired() {
            if (callback != null) {
                // An expired session cookie is reported to callback as result code 1001.
                callback.onFail(1001);
            }
        }
    };

    /**
     * Static and synchronized, so all packets in the process draw distinct, increasing numbers
     * starting at 1; past Integer.MAX_VALUE the int wraps to negative.
     */
    private synchronized static int nextSequence() {
        return sequenceNumber++;
    }

    /**
     * Base packets carry no body. This runs before buildHead because the head's length field is
     * computed from bodyData, so an override must leave bodyData non-null, or return false to
     * abort.
     */
    protected synchronized boolean buildBody() {
        bodyData = new byte[0];
        return true;
    }

    protected synchronized boolean buildHead(byte[] timestamp, byte[] sessionId) {
        ByteBuffer head = ByteBuffer.allocate(headLength);

        this.timestamp = timestamp;
        this.sessionId = sessionId;

        // Counts head, body and tail but not a return code: with an 8-byte body it is 33 + 3 + 8 =
        // 44.
        totalLength = headLength + tailLength + bodyData.length;

        // 依次放入 标志、版本、数据源HostId、序列、消息类型、总长度、时间戳、会话ID
        head.put(MAGIC_HEAD);
        head.put(version);
        // The puts must fill exactly the 33 allocated bytes, so version and sourceId need 2 bytes
        // each and timestamp and sessionId 8 each. A null or over-long field throws from put,
        // while a short one shifts later fields forward and leaves zeros at the end.
        head.put(sourceId);
        // 序列
        head.put(ByteUtils.intToBytes(nextSequence()));
        head.put(type);
        head.put(subType);
        // Only the length is written with an explicit little-endian order; the sequence number
        // above uses intToBytes' default order.
        head.put(ByteUtils.intToBytes(totalLength, ByteOrder.LITTLE_ENDIAN));
        head.put(this.timestamp);
        head.put(this.sessionId);
        headData = head.array();

        return true;
    }

    public final byte[] getRequestData(byte[] timestamp, byte[] sessionId) {
        LogUtils.v("BaseProtocol", "getRequestData");
        byte[] result = null;
        if (!buildBody()) {
            LogUtils.e("BaseProtocol", "buildBody failed.");
            if (callback != null) {
                callback.onFail(-1);
            }
        } else if (!buildHead(timestamp, sessionId)) {
            LogUtils.e("BaseProtocol", "buildHead failed.");
            if (callback != null) {
                callback.onFail(-1);
            }
        } else {
            ByteBuffer tail = ByteBuffer.allocate(tailLength);
            byte[][] allData = { headData, bodyData, endMark };
            // The sum is kept in a byte, so it wraps modulo 256. Negating it makes head + body +
            // end mark + checksum add up to zero: for example, a total of 5 gives a checksum of -5
            // (0xFB).
            byte total = 0;
            for (byte[] temp : allData) {
                for (byte data : temp) {
                    total += data;
                }
            }
            // 校验码
            checksum = (byte) (0 - total);

            tail.put(endMark);
            tail.put(checksum);
            tailData = tail.array();

            // 最后数据 = 头部HEAD+消息体BODY + 尾部TAIL
            ByteBuffer buff = ByteBuffer.allocate(headData.length + bodyData.length + tailData.length);
            buff.put(headData);
            buff.put(bodyData);
            buff.put(tailData);
            result = buff.array();
        }

        // Null when buildBody or buildHead reports failure, after callback has been told -1.
        return result;
    }

    /**
     * 解析协议包，数据无效时返回null
     */
    public static final ProtocolPacket parse(byte[] data) {
        ProtocolPacket result = null;

        LogUtils.v("BaseProtocol", "parse");
        if (data == null) {
            LogUtils.e("BaseProtocol", "data == null");
        } else if (data.length == 0) {
            LogUtils.e("BaseProtocol", "data length = 0");
        } else {
            LogUtils.i("BaseProtocol", "data length = " + data.length);
            // Frames shorter than head plus tail (36 bytes) are rejected before any reading.
            if (data.length < (33 + 3)) {
                LogUtils.e("BaseProtocol", "data length = " + data.length + ", < " + (33 + 3) + " , invalid.");
            } else {

                byte[] magic = new byte[3];
                byte[] version = new byte[2];
                byte[] sourceHostID = new byte[2];
                byte[] targetHostID = new byte[4];
                byte[] type = new byte[1];
                byte[] subType = new byte[1];
                byte[] totalLength = new byte[4];
                byte[] timeStamp = new byte[8];
                byte[] sessionId = new byte[8];
                byte[] errCode = new byte[1];

                try {
                    ByteBuffer buff = ByteBuffer.wrap(data);
                    // Fields go into a new packet, not this one; its default version and endMark
                    // arrays are replaced or overwritten by the received bytes.
                    ProtocolPacket req = new ProtocolPacket();
                    req.headData = new byte[req.headLength];
                    buff.get(req.headData);

                    ByteBuffer head = ByteBuffer.wrap(req.headData);
                    // 标志
                    head.get(magic);
                    // 版本
                    head.get(version);
                    // 数据源HostId
                    head.get(sourceHostID);
                    // 序列化标识
                    head.get(targetHostID);
                    // 消息类型
                    head.get(type);
                    head.get(subType);
                    // 数据总长度
                    head.get(totalLength);
                    // 时间戳
                    head.get(timeStamp);
                    // 会话ID
                    head.get(sessionId);

                    // 取出版本号和发送时的sessionID
                    req.version = version;
                    req.sourceId = sourceHostID;
                    req.targetId = targetHostID;
                    req.type = type[0];
                    req.subType = subType[0];
                    req.totalLength = ByteUtils.bytesToInt(totalLength);
                    req.timestamp = timeStamp;
                    req.sessionId = sessionId;

                    // The declared length must match the buffer exactly, so a frame with extra or
                    // missing bytes yields null.
                    if (data.length != req.totalLength) {
                        LogUtils.e("BaseProtocol", "data length " + data.length + ", parse length " + req.totalLength
                                + ", not equal.");
                    } else {
                        // 数据总长 - 数据头（33） - 数据尾（3） [- 返回错误码（1）] = 数据Body长度
                        req.bodyLength = req.totalLength - 33 - 3;
                        // Type 1 frames carry a return code right after the head, which takes one
                        // byte from the body: a totalLength of 50 gives a 13-byte body at indices
                        // 34 to 46 and a tail at 47 to 49.
                        if (type[0] == 1) {
                            req.bodyLength--;
                            // 第33位（从0开始）是数据返回码
                            buff.get(errCode);
                            req.extraByte = errCode[0];
                        }

                        // A negative length (a 36-byte type 1 frame gives -1) or a too-short
                        // buffer throws here, and the catch below turns that into a null result.
                        req.bodyData = new byte[req.bodyLength];
                        buff.get(req.bodyData);

                        req.tailData = new byte[req.tailLength];
                        buff.get(req.tailData);
                        ByteBuffer tail = ByteBuffer.wrap(req.tailData);

                        // 尾部结束标志
                        tail.get(req.endMark);
                        // 校验码
                        req.checksum = tail.get();
                        // Refers to the caller's array itself, not a copy.
                        req.rawData = data;

                        result = req;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }
}
