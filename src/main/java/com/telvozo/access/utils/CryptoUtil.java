/*
 * AES encryption and decryption with one fixed key, plus an uppercase hex formatter.
 */
package com.telvozo.access.utils;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class CryptoUtil {

    /**
     * getBytes uses the platform default charset; these 16 ASCII characters give a 16-byte key,
     * which AES takes as a 128-bit key.
     */
    private static final byte[] aesKey = "TelvozoAccessKey".getBytes();

    public static byte[] encrypt(byte[] encrypted) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(CryptoUtil.aesKey, "AES");
        // A transformation of just "AES" uses the provider's default mode and padding, so decrypt
        // must resolve the same defaults to reverse encrypt. A new Cipher is made on each call, so
        // calls share no cipher state.
        Cipher cipher2 = Cipher.getInstance("AES");
        cipher2.init(Cipher.ENCRYPT_MODE, keySpec);
        return cipher2.doFinal(encrypted);
    }

    public static byte[] decrypt(byte[] encrypt) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(CryptoUtil.aesKey, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, keySpec);
        // doFinal can throw BadPaddingException when the input was not produced with this key and
        // padding.
        return cipher.doFinal(encrypt);
    }

    public static String toHex(byte[] buf) {
        String result;
        // Null input gives an empty string.
        if (buf == null) {
            result = "";
        } else {
            StringBuffer result1 = new StringBuffer(2 * buf.length);
            for (int i = 0; i < buf.length; ++i) {
                // The masks undo sign extension. Byte -1 shifted right by 4 is still -1, and & 0xF
                // gives 15, so it prints "FF"; byte 10 prints "0A".
                result1.append("0123456789ABCDEF".charAt((buf[i] >> 4) & 0xF)).append("0123456789ABCDEF".charAt(buf[i] & 0xF));
            }
            result = result1.toString();
        }
        return result;
    }

}
