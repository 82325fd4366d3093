/*
 * Static helpers that test strings for digits and encode ints, longs and timestamps as byte
 * arrays, with the number encoders defaulting to little-endian order.
 */
package com.telvozo.access.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Locale;

public final class ByteConverter {

    /**
     * 大小端
     */
    private static final ByteOrder byteOrder = ByteOrder.LITTLE_ENDIAN;

    /**
     * Returns false for null or blank input and for any character that is not a digit, so "-5",
     * "1.5" and " 12" are rejected. Length is not checked, so a digit string too large for a long
     * still passes.
     */
    public static boolean isNumeric(String str) {
        if (str == null || "".equals(str.trim())) {
            return false;
        }
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isDigit(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * int转换byte
     */
    public static byte[] intToBytes(int i) {
        // Little-endian, so 1 becomes the bytes 01 00 00 00.
        return intToBytes(i, byteOrder);
    }

    /**
     * int转换byte
     */
    public static byte[] intToBytes(int i, ByteOrder byteOrder) {
        ByteBuffer buf = ByteBuffer.allocate(4);
        buf.order(byteOrder);
        buf.putInt(i);
        return buf.array();
    }

    /**
     * long转换byte
     */
    public static byte[] longToBytes(long i) {
        // Eight bytes, lowest first: 258 gives 02 01 followed by six zero bytes.
        ByteOrder byteOrder = ByteConverter.byteOrder;
        ByteBuffer buf = ByteBuffer.allocate(8);
        buf.order(byteOrder);
        buf.putLong(i);
        return buf.array();
    }

    /**
     * Formats the millisecond time in the default time zone, then parses two-character slices as
     * decimal numbers: century digits, year within the century, month, day, hour and minute.
     * Seconds are dropped.
     */
    public static byte[] dateToBytes(long i) {
        SimpleDateFormat mSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        String date = mSdf.format(i);

        byte[] time = new byte[6];
        time[0] = Byte.valueOf(date.substring(0, 2));
        time[1] = Byte.valueOf(date.substring(2, 4));
        time[2] = Byte.valueOf(date.substring(5, 7));
        time[3] = Byte.valueOf(date.substring(8, 10));
        time[4] = Byte.valueOf(date.substring(11, 13));
        time[5] = Byte.valueOf(date.substring(14, 16));

        return time;
    }

}
