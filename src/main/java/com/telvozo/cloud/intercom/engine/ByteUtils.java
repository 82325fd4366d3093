package com.telvozo.cloud.intercom.engine;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p>描述：byte转换类。</p>
 */
public final class ByteUtils {

    // 使用小端字节序
    private static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;


    public static int bytesToInt(byte[] intBytes) {
        ByteOrder byteOrder = BYTE_ORDER;
        ByteBuffer byteBuffer = ByteBuffer.wrap(intBytes);
        byteBuffer.order(byteOrder);
        return byteBuffer.getInt();
    }

    public static byte[] intToBytes(int value) {
        return intToBytes(value, BYTE_ORDER);
    }

    public static byte[] intToBytes(int value, ByteOrder byteOrder) {
        ByteBuffer byteBuffer = ByteBuffer.allocate(4);
        byteBuffer.order(byteOrder);
        byteBuffer.putInt(value);
        return byteBuffer.array();
    }

    public static byte[] longToBytes(long value) {
        ByteOrder byteOrder = BYTE_ORDER;
        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(byteOrder);
        byteBuffer.putLong(value);
        return byteBuffer.array();
    }

    public static byte[] deviceIdToBytes(String deviceType, long deviceSerial) {
        ByteOrder byteOrder = BYTE_ORDER;

        if (deviceType.length() != 4) {
            throw new IllegalArgumentException("parameter 'deviceType' invalid.");
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(8);
        byteBuffer.order(byteOrder);
        byteBuffer.putLong(deviceSerial);
        ((Buffer) byteBuffer).position(6);
        // 转换设备类型（16进制）
        byteBuffer.putShort(Short.parseShort(deviceType, 16));
        ((Buffer) byteBuffer).flip();
        return byteBuffer.array();
    }

    public static byte[] shortToBytes(short value) {
        ByteOrder byteOrder = BYTE_ORDER;
        ByteBuffer byteBuffer = ByteBuffer.allocate(2);
        byteBuffer.order(byteOrder);
        byteBuffer.putShort(value);
        return byteBuffer.array();
    }

    /**
     * Convert bytes to upper case hex-string, without space or other punctuation
     *
     * @param bArray bytes to convert
     * @return resulted string
     */
    public static String bytesToHexString(byte[] bArray) {
        StringBuffer sb = new StringBuffer();
        for (byte b : bArray) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    /**
     * 转换为16进制显示，以空格区分
     */
    public static String bytesToSpacedHexString(byte[] bArray) {

        StringBuffer sb = new StringBuffer();

        for(byte b: bArray) {
            sb.append(String.format("%02x", b));
            sb.append(' ');
        }

        return sb.toString();
    }

}
