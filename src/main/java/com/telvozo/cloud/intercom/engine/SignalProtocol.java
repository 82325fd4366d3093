/*
 * Builds outgoing signaling packets and extracts SDP data from received UDP packets, sharing state
 * through one singleton. Sending follows a fixed order: set payload, call buildHeader, then call
 * buildFrame, because the header's length field reads payload and the checksum reads both the
 * stored header and the payload. For receiving, a caller fills rcvBuffer and rcvDataLength, and
 * pullSdpInfo then finds the magic head and checks the flag byte. For encrypted packets it derives
 * an AES key from the packet's sessionId and decrypts the body. Instance fields are shared without
 * locking, except in nextSessionId.
 */
package com.telvozo.cloud.intercom.engine;

import com.telvozo.cloud.intercom.connect.ProtocolPacket;
import com.telvozo.core.utils.LogUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class SignalProtocol {

    //UDP receive buffer
    public  byte[] rcvBuffer = new byte[2000];
    /**
     * Number of valid bytes the caller placed in rcvBuffer; pullSdpInfo resets it to 0 on most
     * early exits.
     */
    public  int rcvDataLength = 0;

    /**
     * Must be assigned before buildHeader and buildFrame, which both read its length and bytes.
     */
    public byte[] payload;
    private byte[] packetHeader;
    private int packetLength;
    private byte checksum;
    private byte[] packet;
    private byte[] protocolVersion = {0x03, 0x00};  //version
    private byte flag = 0x00;                       //flag
    /**
     * Starts at 1; nextSessionId increments it, and pullSdpInfo overwrites it with the id from a
     * received encrypted packet.
     */
    public  int sessionId = 1;

    /**
     * A fixed byte written after the flag, separate from the two-byte type passed to buildHeader,
     * whose parameter shadows this field there.
     */
    private byte messageType = 0x11;                //message type

    /**
     * Size of the trailing checksum block written by buildFrame; it is also counted in the packet
     * length.
     */
    protected int headerLength = 1;
    private static final byte[] EMPTY = {};

    private SignalProtocol() {
    }

    /**
     * 单例，由内部类来维持。
     */
    private static final class SingletonHolder {
        private static final SignalProtocol INSTANCE = new SignalProtocol();
    }

    public static synchronized SignalProtocol getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Encrypted message content
     */
    public static byte[] aesEncrypt(byte[] key, byte[] clear) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        LogUtils.i("cipher", skeySpec.getAlgorithm() + " format=" + skeySpec.getFormat());
        final Cipher cipher = Cipher.getInstance("/AES/ECB/PKCS5Padding");
        LogUtils.i("cipher", cipher.getAlgorithm() + " Provider=" + cipher.getProvider().getName() + " " + cipher.getProvider().getInfo());
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encryptedBytes = cipher.doFinal(clear);
        return encryptedBytes;
    }

    /**
     * Returns the 16-byte backing array of the buffer after the four listed arrays are put at its
     * start; pullSdpInfo combines these bytes with the sessionId to form the AES key.
     */
    public static byte[] buildZeroIv() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(16);
        byte[] reserved = {};
        byte[] messageDataType = {};
        byte[] messageDataVersion = {};
        byte[] phone = {};
        byteBuffer.put(reserved);
        byteBuffer.put(messageDataType);
        byteBuffer.put(messageDataVersion);
        byteBuffer.put(phone);
        return byteBuffer.array();
    }

    /**
     * 组装每条消息的协议头(17 Bytes)
     */
    public final byte[] buildHeader(short messageType, boolean isEncrypt) {
        // flag keeps the last value between calls, so every call sets it explicitly.
        if (isEncrypt) {
            flag = 0x01;
        } else {
            flag = 0x00;
        }

        byte[] messageTypeByte = ByteUtils.shortToBytes(messageType);

        // Fields are put in the order magic head, version, type, sessionId, flag, fixed message
        // type, length; the buffer holds exactly 17 bytes, so longer pieces make put throw
        // BufferOverflowException.
        ByteBuffer byteBuffer = ByteBuffer.allocate(17);

        // The total frame size counts checksum, header and payload; e.g. a 100-byte payload gives
        // 1 + 17 + 100 = 118.
        packetLength = headerLength + 17 + payload.length;
        LogUtils.i("SignalProtocol", "length:" + packetLength);

        byteBuffer.put(ProtocolPacket.MAGIC_HEAD);
        byteBuffer.put(protocolVersion);
        byteBuffer.put(messageTypeByte);

        LogUtils.i("SignalProtocol", sessionId + "");
        byteBuffer.put(ByteUtils.intToBytes(sessionId));
        byteBuffer.put(flag);
        byteBuffer.put(this.messageType);
        // Only the length is written explicitly little-endian; the sessionId uses the default
        // order of intToBytes.
        byteBuffer.put(ByteUtils.intToBytes(packetLength, ByteOrder.LITTLE_ENDIAN));
        packetHeader = byteBuffer.array();
        return packetHeader;
    }

    /**
     * Returns only the checksum block, not the joined packet; buildHeader must already have run
     * for the same payload, otherwise packetHeader is null or stale.
     */
    public final byte[] buildFrame() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(headerLength);
        byte count = 0;
        byte[][] parts = new byte[][]{packetHeader, payload};
        for (int i = 0; i < parts.length; i++) {
            byte[] bs = parts[i];
            for (final byte b : bs)
                count += b;
        }
        // Negating the byte sum makes header, payload and checksum add up to 0 modulo 256; e.g. a
        // sum of 0x05 gives a checksum of 0xFB, and 0x05 + 0xFB = 0x100.
        checksum = (byte) (0 - count);
        byteBuffer.put(checksum);
        packet = byteBuffer.array();
        return packet;
    }

    /**
     * 生成唯一的sessionId
     */
    public final synchronized int nextSessionId() {
        // Being synchronized keeps concurrent callers from getting the same value; the first call
        // returns 2.
        sessionId++;
        return sessionId;
    }

    /**
     * 解析接收到的sdp信息(type=1, flag=1)
     */
    public final byte[] pullSdpInfo() {
        // null is the result for every rejected or failed packet, so callers must check for it.
        byte[] sdpBodyByte = null;
        LogUtils.i("SignalProtocol", "pullSdpInfo()");
        try {
            if (rcvDataLength <= 0) {//此时未接收到UDP包，无数据抓取
                LogUtils.w("SignalProtocol", "pullSdpInfo() -- rcvDataLength <=0 return pull.");
                rcvDataLength = 0;
                return sdpBodyByte;
            }

            //打印出本次接收到的数据包内容
            LogUtils.i("SignalProtocol", "pullSdpInfo() -- rcv data(" + rcvBuffer.length + ") " + ByteUtils.bytesToSpacedHexString(rcvBuffer));

            int idx = 0;
            byte[] headSyncByte = new byte[3];
            // 确定可读到SYNC_HEADER
            while (!Arrays.equals(ProtocolPacket.MAGIC_HEAD, headSyncByte)
                    && idx <= rcvDataLength - 3) {
                System.arraycopy(rcvBuffer, idx, headSyncByte, 0, 3);
                idx++;
            }

            if (!Arrays.equals(ProtocolPacket.MAGIC_HEAD, headSyncByte)) {
                LogUtils.w("SignalProtocol", "pullSdpInfo() -- SYNC_HEADER not found");
                rcvDataLength = 0;
                return sdpBodyByte;
            } else {
                // rcvBuffer.length is the array size, not rcvDataLength; an array of 18 bytes or
                // fewer cannot hold the header plus the checksum.
                if (rcvBuffer.length <= headerLength+17) {
                    rcvDataLength = 0;
                    return sdpBodyByte;
                }

                byte[] flagByte = new byte[1];
                System.arraycopy(rcvBuffer, 12, flagByte, 0, 1);
                String flag = ByteUtils.bytesToSpacedHexString(flagByte);
                //flag字节的高4位为类型，低4位为加密标志
                if (flag == null || flag.length() < 2) {
                    return null;
                }

                String  typeStr = flag.substring(0, 1);
                String flagStr = flag.substring(1, 2);
                // Only type "1" with mark "1" is decrypted; type "1" with any other mark returns
                // null, and any other type returns rcvBuffer itself rather than a copy.
                if ("1".equals(typeStr)) {
                    if ("1".equals(flagStr)) {//加密报文

                        //请求命令字，仅打印
                        byte[] requestByte = new byte[1];
                        System.arraycopy(rcvBuffer, 11, requestByte, 0, 1);
                        LogUtils.i("SignalProtocol", "request(1) " + ByteUtils.bytesToSpacedHexString(requestByte));

                        //4个字节的sessionId
                        byte[] sessionIdByte = new byte[4];
                        System.arraycopy(rcvBuffer, 7, sessionIdByte, 0, 4);
                        LogUtils.i("SignalProtocol", "sessionIdByte(4) " + ByteUtils.bytesToSpacedHexString(sessionIdByte));
                        // Replaces the instance sessionId, so a later buildHeader sends the
                        // received id.
                        sessionId = ByteUtils.bytesToInt(sessionIdByte);

                        //将sessionId转成字节流，用于构建密钥
                        byte[] sessionIdByte2 = ByteUtils.intToBytes(sessionId);
                        LogUtils.i("SignalProtocol", "sessionIdByte(4) " + ByteUtils.bytesToSpacedHexString(sessionIdByte));
                        //密文
                        byte[] sdpBodyByteEncode = new byte[rcvBuffer.length - 17 - 1];
                        System.arraycopy(rcvBuffer, 17,
                                sdpBodyByteEncode, 0, sdpBodyByteEncode.length);
                        //构建aeskey
                        byte[] aseKEYIvByte = buildZeroIv();
                        byte[] aseKEYByte = null;
                        ByteBuffer byteBuffer = ByteBuffer.allocate(aseKEYIvByte.length);

                        //pin16是[(IV8 & sessionId01) (IV9 & sessionId01) (IV10 & sessionId01) (IV11 & sessionId01)]
                        byte[] pin16 = new byte[]{(byte) (aseKEYIvByte[8] & sessionIdByte2[1]),
                                (byte) (aseKEYIvByte[9] & sessionIdByte2[1]),
                                (byte) (aseKEYIvByte[10] & sessionIdByte2[1]),
                                (byte) (aseKEYIvByte[11] & sessionIdByte2[1])};

                        //pin04是[(IV0 ^ sessionId03) (IV1 ^ sessionId03) (IV2 ^ sessionId03) (IV3 ^ sessionId03)]
                        byte[] pin04 = new byte[]{(byte) (aseKEYIvByte[0] ^ sessionIdByte2[3]),
                                (byte) (aseKEYIvByte[1] ^ sessionIdByte2[3]),
                                (byte) (aseKEYIvByte[2] ^ sessionIdByte2[3]),
                                (byte) (aseKEYIvByte[3] ^ sessionIdByte2[3])};
                        //pin1215是[(IV12 | sessionId00) (IV13 | sessionId00) (IV14 | sessionId00) (IV15 | sessionId00)]
                        byte[] pin1215 = new byte[]{(byte) (aseKEYIvByte[12] | sessionIdByte2[0]),
                                (byte) (aseKEYIvByte[13] | sessionIdByte2[0]),
                                (byte) (aseKEYIvByte[14] | sessionIdByte2[0]),
                                (byte) (aseKEYIvByte[15] | sessionIdByte2[0])};
                        //pin0407是[(IV4 + sessionId02) (IV5 + sessionId02) (IV6 + sessionId02) (IV7 + sessionId02)]
                        byte[] pin0407 = new byte[]{(byte) (aseKEYIvByte[4] + sessionIdByte2[2]),
                                (byte) (aseKEYIvByte[5] + sessionIdByte2[2]),
                                (byte) (aseKEYIvByte[6] + sessionIdByte2[2]),
                                (byte) (aseKEYIvByte[7] + sessionIdByte2[2])};
                        //构建aseKEYByte
                        byteBuffer.put(pin16);
                        byteBuffer.put(pin04);
                        byteBuffer.put(pin1215);
                        byteBuffer.put(pin0407);
                        // The groups fill the 16 bytes in the order pin16, pin04, pin1215,
                        // pin0407, giving a 128-bit AES key; any other order gives a different
                        // key, and the received body no longer decrypts.
                        aseKEYByte = byteBuffer.array();
                        SecretKeySpec skeySpec = new SecretKeySpec(aseKEYByte, "AES");
                        // ECB decrypts each 16-byte block independently with the derived key, so
                        // no IV is passed to init.
                        final Cipher cipher = Cipher.getInstance("AES/ECB/ZeroBytePadding");
                        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                        //明文
                        byte[] sdpPlainByte = cipher.doFinal(sdpBodyByteEncode);
                        LogUtils.i("SignalProtocol", "sdpBodyByte(" + sdpPlainByte.length + ") " + ByteUtils.bytesToSpacedHexString(sdpPlainByte));

                        //取前4位，即为sdp长度
                        byte[] headLengthByte = new byte[4];
                        System.arraycopy(sdpPlainByte, 0, headLengthByte, 0, 4);
                        LogUtils.i("SignalProtocol", "" + ByteUtils.bytesToSpacedHexString(headLengthByte));
                        // The first four plaintext bytes give the SDP length, in whatever byte
                        // order ByteUtils.bytesToInt uses.
                        int sdpHeadInt = ByteUtils.bytesToInt(headLengthByte);
                        LogUtils.i("SignalProtocol", "sdpHeadInt:" + sdpHeadInt);

                        //判断是否有效
                        if (sdpHeadInt > rcvBuffer.length) {
                            sdpBodyByte = null;
                        } else {
                            // Copies sdpHeadInt − 1 bytes that follow the 4-byte length; e.g. a
                            // length of 200 yields 199 bytes, taken from offsets 4 to 202.
                            sdpBodyByte = new byte[sdpHeadInt - 1];
                            System.arraycopy(sdpPlainByte, 4, sdpBodyByte, 0, sdpBodyByte.length);
                            LogUtils.i("SignalProtocol", "sdpBodyByte(" + sdpBodyByte.length + ") " + ByteUtils.bytesToSpacedHexString(sdpBodyByte));
                        }
                    }
                } else {
                    sdpBodyByte = rcvBuffer;
                }

            }
        } catch (Exception e) {
            // Any exception, including cipher failures and out-of-range copies, yields null and
            // leaves rcvDataLength as it was.
            e.printStackTrace();
            sdpBodyByte = null;
        }

        return sdpBodyByte;
    }

}
