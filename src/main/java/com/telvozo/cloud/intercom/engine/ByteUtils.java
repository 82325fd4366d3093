/*
 * Converts between Java numbers and little-endian byte arrays, renders bytes as hex text for
 * logging, and builds the fixed-width username and password fields from the current IntercomUser.
 * Every numeric conversion goes through a ByteBuffer set to BYTE_ORDER, so bytesToInt reads back
 * exactly what intToBytes writes with the default order. DataPacketUtils uses bytesToInt for a
 * packet length field and logBytes to trace its buffer.
 */
package com.telvozo.cloud.intercom.engine;

import android.text.TextUtils;

import com.telvozo.cloud.intercom.common.IntercomConstants;
import com.telvozo.cloud.intercom.common.IntercomUser;
import com.telvozo.core.utils.LogUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * <p>描述：byte转换类。</p>
 */
public final class ByteUtils {

    // 使用小端字节序
    private static final ByteOrder BYTE_ORDER = ByteOrder.LITTLE_ENDIAN;


    /**
     * Reads the first four bytes as a little-endian int: {01,00,00,00} gives 1. Extra bytes are
     * ignored, and fewer than four throw BufferUnderflowException.
     */
    public static int bytesToInt(byte[] intBytes) {
        ByteOrder byteOrder = BYTE_ORDER;
        ByteBuffer byteBuffer = ByteBuffer.wrap(intBytes);
        byteBuffer.order(byteOrder);
        return byteBuffer.getInt();
    }

    public static byte[] intToBytes(int value) {
        return intToBytes(value, BYTE_ORDER);
    }

    /**
     * Writes value into a new 4-byte array in the given order; in little-endian order, 1 becomes
     * {01,00,00,00}.
     */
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

    /**
     * Builds an 8-byte id: the serial as a little-endian long, whose two top bytes (indices 6 and
     * 7) are then overwritten by deviceType parsed as hex. For serial 0x0102030405 and type "1A2B"
     * the result is 05 04 03 02 01 00 2B 1A. deviceType must be exactly four characters, and
     * values above 7FFF throw NumberFormatException because Short.parseShort is signed.
     */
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
        // Each byte gives two uppercase digits with no separators, so {0x0A, 0xFF} gives "0AFF".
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
            // Uses lowercase two-digit form, and every byte, including the last, is followed by a
            // space, so {0x0A, 0xFF} gives "0a ff ".
            sb.append(String.format("%02x", b));
            sb.append(' ');
        }

        return sb.toString();
    }

    private static long counter = 0;

    /**
     * 把long的低四个字节依次格式化
     */
    public static String formatIp(long addr) {
        long part1 = (addr >> 24) & 0xFF;
        long part2 = (addr >> 16) & 0xFF;
        long part3 = (addr >> 8) & 0xFF;
        long part4 = addr & 0xFF;
        return String.format("", part1, part2, part3, part4);
    }

    /**
     * Logs at debug level the title, the array length in parentheses and the spaced hex dump;
     * bytes must not be null.
     */
    public static void logBytes(final String TAG, final String title, final byte[] bytes) {
        LogUtils.d(TAG, title + "(" + bytes.length + ") " + bytesToSpacedHexString(bytes));
    }

    /**
     * 判断这一帧第5个字节的低5位是否等于7
     */
    public static boolean isIdrFrame(byte[] data) {
        // Null, or fewer than five bytes, returns false because index 4 must exist. The mask keeps
        // the low five bits, so 0x67 & 0x1F = 7 gives true.
        if (data == null || data.length <= 4)
            return false;
        int i = (data[4] & 0x1F);
        if (i == 7) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 方法说明：获取前补0xFF并倒序的用户账号
     */
    public static byte[] getPaddedUsername() {
        // The buffer starts zeroed, so an empty username or a charset failure yields 20 zero
        // bytes.
        ByteBuffer byteBuffer = ByteBuffer.allocate(20);

        try {
            String username = IntercomUser.getInstance().getUsername();
            if (!TextUtils.isEmpty(username)) {
                byte[] usernameBytes = username.getBytes(IntercomConstants.GETBYTES_CHARSETNAME);
                int paddingLength = 20 - usernameBytes.length;

                // The read index always works out to 19 - i, so the field ends with the name
                // reversed: "abc" gives 17 bytes of 0xFF, then 'c', 'b', 'a'. A name longer than
                // 20 bytes makes paddingLength negative, and only its first 20 bytes are kept,
                // reversed.
                for (int i = 0; i < 20; i++) {
                    if (i < paddingLength) {
                        byteBuffer.put((byte) 0xFF);
                    } else {
                        byteBuffer.put(usernameBytes[usernameBytes.length - 1 + paddingLength - i]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteBuffer.array();
    }

    /**
     * 方法说明：获取倒序并补0的密码
     */
    public static byte[] getPaddedPassword() {
        ByteBuffer byteBuffer = ByteBuffer.allocate(32);

        try {
            String password = IntercomUser.getInstance().getPassword();
            if (!TextUtils.isEmpty(password)) {
                byte[] bytePassword = password.getBytes(IntercomConstants.GETBYTES_CHARSETNAME);

                // Password bytes are written last to first, starting at index 0, and the rest
                // stays zero: "abc" gives 'c', 'b', 'a', then 29 zeros. For a password longer than
                // 32 bytes, only its last 32 bytes are kept, reversed.
                for (int i = 0; i < 32; i++) {
                    if (i < bytePassword.length) {
                        byteBuffer.put(bytePassword[bytePassword.length - 1 - i]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return byteBuffer.array();
    }
}
