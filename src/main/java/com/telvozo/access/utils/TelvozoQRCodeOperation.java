/*
 * Lazily created singleton that turns lift permission parameters into an encrypted string and
 * reads such strings back. Both generateQRCode overloads build a timed-open packet with
 * BleCommandBuilder, encrypt it with CryptoUtil and map each byte to one char via ISO-8859-1.
 * getQRCodeInfo reverses that mapping and decrypts the packet. It then reads the card number, use
 * type and start and end times at fixed offsets. Parse and crypto failures are logged and returned
 * as null instead of thrown.
 */
package com.telvozo.access.utils;

import android.util.Log;

import com.telvozo.access.protocol.codec.ByteCodec;
import com.telvozo.access.entity.QRCodeInfo;
import com.telvozo.access.packet.BleCommandBuilder;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * @brief: 电梯操作
 */
public class TelvozoQRCodeOperation {
    private final String TAG = TelvozoQRCodeOperation.class.getSimpleName();
    private static TelvozoQRCodeOperation mQRCodeOperation = null;

    /**
     * 构造私有化
     */
    private TelvozoQRCodeOperation() {

    }

    /**
     * 加密数据
     *
     * @param sectionCode  楼层名称，不包括操作类型
     * @param starTime     生效日期
     * @param deadline		有效期时间
     * @param liftUseType    操作类型
     * @return
     * @throws NoSuchAlgorithmException
     * @throws UnsupportedEncodingException
     * @throws NoSuchPaddingException
     * @description: 加密数据
     */
    private String getData(long sectionCode, long starTime, long deadline, byte liftUseType)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] bytes = CryptoUtil.encrypt(BleCommandBuilder.getInstance().
                                                  buildTimedOpenPacket(sectionCode, starTime, deadline, liftUseType));
        // ISO-8859-1 maps each of the 256 byte values to one char and back, so getQRCodeInfo can
        // recover the exact ciphertext from this string.
        return new String(bytes, "ISO-8859-1");
    }

    public static TelvozoQRCodeOperation getInstance() {
        if (mQRCodeOperation == null) {
            mQRCodeOperation = new TelvozoQRCodeOperation();
        }
        return mQRCodeOperation;
    }

    /**
     * 生成二维码
     *
     * @param timedLiftPermission 以“@”分隔：操作类型@楼层编码@生效时间@截止时间
     * @return 二维码字符串，失败返回null
     * @description:
     */
    public String generateQRCode(String timedLiftPermission) {
        // The split runs outside the try, so a null argument throws NullPointerException to the
        // caller. Fewer than four fields throw ArrayIndexOutOfBoundsException, which the generic
        // catch turns into null.
        String[] datas = timedLiftPermission.split("@");
        try {
            // The use type must fit a signed byte (-128 to 127). For example, 2@5@100@200 gives
            // type 2, section 5, start 100 and deadline 200. Non-numeric fields land in the
            // NumberFormatException branch.
            byte liftUseType = Byte.valueOf(datas[0]);
            return getData(Long.parseLong(datas[1]), Long.parseLong(datas[2]), Long.parseLong(datas[3]), liftUseType);
        } catch (NumberFormatException e) {
            Log.e(TAG, "qrcode parse error!");
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "qrcode encrypt error!");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 生成临时二维码
     *
     * @param sectionCode 楼层名称
     * @param starTime    有效期开始时间
     * @param deadline     有效期截止时间
     * @return 二维码字符串，失败返回null
     * @description:
     */
    public String generateQRCode(String sectionCode, long starTime, long deadline) {
        String result = null;
        try {
            // The section code is prefixed with 3 before parsing, so 12 becomes 312, and the use
            // type is fixed at 1. A non-numeric code is logged as an encrypt error and null is
            // returned.
            long code = Long.parseLong("3" + sectionCode);
            byte[] bytes = CryptoUtil.encrypt(BleCommandBuilder.getInstance().
                                                      buildTimedOpenPacket(code, starTime, deadline, (byte) 1));
            result = new String(bytes, "ISO-8859-1");
        } catch (Exception e) {
            Log.e(TAG, "qrcode encrypt error!");
            e.printStackTrace();
        }

        return result;

    }

    /**
     * @param qrCode
     * @return
     * @brief 获取二维码信息
     */
    public QRCodeInfo getQRCodeInfo(String qrCode) {
        // Delegates with ignoreDate set to false.
        return getQRCodeInfo(qrCode, false);
    }

    public QRCodeInfo getQRCodeInfo(String qrCode, boolean ignoreDate) {
        QRCodeInfo qrCodeInfo = new QRCodeInfo();
        try {
            //解密数据
            byte[] openDoorPacket = CryptoUtil.decrypt(qrCode.getBytes("ISO-8859-1"));

            //解析卡号
            byte[] serialNoBytes = new byte[8];
            // Bytes 28 to 35 hold the card number. A decrypted packet shorter than 50 bytes makes
            // one of these copies throw, and the method returns null.
            System.arraycopy(openDoorPacket, 28, serialNoBytes, 0, 8);
            qrCodeInfo.cardNo = ByteCodec.bytesToLong(serialNoBytes);

            //解析电梯操作类型
            byte[] useType = new byte[1];
            // Byte 37 holds the use type.
            System.arraycopy(openDoorPacket, 37, useType, 0, 1);
            qrCodeInfo.cardUseType = useType[0];

            //解析有效期
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
            byte[] validtyOfStartTimeBytes = new byte[6];
            System.arraycopy(openDoorPacket, 38, validtyOfStartTimeBytes, 0, 6);
            Date startTimeDate = sdf.parse(Byte.toString(validtyOfStartTimeBytes[0])
                                                   + Byte.toString(validtyOfStartTimeBytes[1])
                                                   + "-" + Byte.toString(validtyOfStartTimeBytes[2])
                                                   + "-" + Byte.toString(validtyOfStartTimeBytes[3])
                                                   + " " + Byte.toString(validtyOfStartTimeBytes[4])
                                                   + ":" + Byte.toString(validtyOfStartTimeBytes[5]));
            qrCodeInfo.startTime = startTimeDate.getTime();

            byte[] validtyOfDeadlineBytes = new byte[6];
            // The deadline uses the same layout at bytes 44 to 49.
            System.arraycopy(openDoorPacket, 44, validtyOfDeadlineBytes, 0, 6);
            Date deadlineDate = sdf.parse(Byte.toString(validtyOfDeadlineBytes[0])
                                                  + Byte.toString(validtyOfDeadlineBytes[1])
                                                  + "-" + Byte.toString(validtyOfDeadlineBytes[2])
                                                  + "-" + Byte.toString(validtyOfDeadlineBytes[3])
                                                  + " " + Byte.toString(validtyOfDeadlineBytes[4])
                                                  + ":" + Byte.toString(validtyOfDeadlineBytes[5]));
            qrCodeInfo.endTime = deadlineDate.getTime();
            Log.v(TAG, "qrCodeInfo.cardUseType：" + qrCodeInfo.cardUseType);
            Log.v(TAG, "qrCodeInfo.cardNo：" + qrCodeInfo.cardNo);
            Log.v(TAG, "qrCodeInfo.startTime：" + qrCodeInfo.startTime);
            Log.v(TAG, "qrCodeInfo.endTime：" + qrCodeInfo.endTime);
        } catch (Exception e) {
            Log.e(TAG, "getQRCodeInfo Exception：" + e.getMessage());
            // Any decryption, copy or parse failure yields null rather than a partly filled
            // object.
            qrCodeInfo = null;
        }

        return qrCodeInfo;
    }
}
