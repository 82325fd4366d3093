package com.telvozo.cloud.intercom.engine;

import android.text.TextUtils;

import com.telvozo.cloud.intercom.common.IntercomUser;
import com.telvozo.core.utils.LogUtils;

import java.nio.ByteBuffer;

public final class ByteUtils2 {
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

    public static void logBytes(final String TAG, final String title, final byte[] bytes) {
        LogUtils.d(TAG, title + "(" + bytes.length + ") " + ByteUtils.bytesToSpacedHexString(bytes));
    }

    /**
     * 判断这一帧第5个字节的低5位是否等于7
     */
    public static boolean isIdrFrame(byte[] data) {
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
        ByteBuffer byteBuffer = ByteBuffer.allocate(20);

        try {
            String username = IntercomUser.getInstance().getUsername();
            if (!TextUtils.isEmpty(username)) {
                byte[] usernameBytes = username.getBytes("ISO-8859-1");
                int paddingLength = 20 - usernameBytes.length;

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
                byte[] bytePassword = password.getBytes("ISO-8859-1");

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
