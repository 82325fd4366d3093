/*
 * Shows the user's door-access QR code. onCreate asks TelvoZoAccess for a code string valid for
 * one hour from now, and encode() renders that string with ZXing into a 600×600 black-and-white
 * bitmap on a full-screen ImageView. If encoding fails, a toast reports it and the view stays
 * empty.
 */
package com.telvozo.access.linaccess;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.lantavia.alife.app.WebPageModule;
import com.telvozo.access.TelvoZoAccess;

import java.util.EnumMap;
import java.util.Map;

/**
 * 门禁二维码：当前登录用户的开门二维码，有效期一小时
 */
public class QRCodeActivity extends Activity {
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, which is one hour.
     */
    private static final long VALID_TIME = 60 * 60 * 1000L;
    private static final int QR_SIZE = 600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView qrImage = new ImageView(this);
        setContentView(qrImage);
        long now = System.currentTimeMillis();
        // The validity window is passed as start and end milliseconds: [now, now + 1 h].
        String qrCode = TelvoZoAccess.getQRCode(WebPageModule.telvozoAccessName, now, now + VALID_TIME);
        try {
            qrImage.setImageBitmap(encode(qrCode));
        } catch (Exception e) {
            Toast.makeText(this, "生成二维码失败", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 二维码字符串为ISO-8859-1字节，按字节模式编码
     */
    private static Bitmap encode(String qrCode) throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        // ISO-8859-1 maps each char from 0 to 255 to one byte, so the code's bytes go into the QR
        // symbol unchanged.
        hints.put(EncodeHintType.CHARACTER_SET, "ISO-8859-1");
        BitMatrix matrix = new QRCodeWriter().encode(qrCode, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, hints);
        int[] pixels = new int[QR_SIZE * QR_SIZE];
        for (int y = 0; y < QR_SIZE; y++) {
            for (int x = 0; x < QR_SIZE; x++) {
                // Row-major index: pixel (x, y) lands at y × 600 + x, so (5, 2) lands at 1205.
                pixels[y * QR_SIZE + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        return Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888);
    }
}
