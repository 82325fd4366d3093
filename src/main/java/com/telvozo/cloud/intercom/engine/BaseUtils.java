/*
 * Static helpers that hash a string to lowercase hex MD5, and that write one Java-serialized
 * object to a file path and read it back. Hashing and file errors are printed, not thrown, and the
 * caller gets a fallback value instead: the unhashed input or null. saveObject and loadObject work
 * as a pair, because loadObject reads only the stream format that ObjectOutputStream writes.
 */
package com.telvozo.cloud.intercom.engine;

import com.telvozo.core.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class BaseUtils {

    /**
     * md5加密，返回小写16进制结果
     */
    public static String md5(String src) {
        // Starts as the input, so if MD5 is unavailable the original, untrimmed string is returned
        // instead of a hash.
        String md5Src = src;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // Whitespace at both ends is trimmed before hashing, so " abc" and "abc" give the same
            // digest; the bytes come from the platform default charset.
            messageDigest.update(md5Src.trim().getBytes());
            byte[] bytes = messageDigest.digest();
            StringBuilder builder = new StringBuilder(2 * bytes.length);
            for (byte aByte : bytes) {
                // Each digest byte becomes two characters, high nibble first. Masking with 0xf0
                // before the unsigned shift avoids sign extension: byte 0xA7 gives 'a' then '7',
                // so the 16-byte digest yields 32 characters.
                builder.append(HEX_DIGITS[(aByte & 0xf0) >>> 4]);
                builder.append(HEX_DIGITS[(aByte & 0x0f)]);
            }
            md5Src = builder.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5Src;
    }

    /**
     * 保存javabean数据到本地
     */
    public static final void saveObject(String filePath, Object bean) {
        // Any existing file at the path is overwritten. The bean and everything it references must
        // be Serializable; otherwise writeObject throws NotSerializableException, which is only
        // printed.
        File file = new File(filePath);
        FileOutputStream outputStream = null;
        ObjectOutputStream objectOutputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            objectOutputStream = new ObjectOutputStream(outputStream);
            objectOutputStream.writeObject(bean);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The object stream is closed first so its buffered data is flushed into the file
            // stream. The separate close of the file stream covers the case where the object
            // stream constructor failed.
            try {
                if (objectOutputStream != null) {
                    objectOutputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 读取保存在本地文件javabean数据
     */
    public static final Object loadObject(String filePath) {
        LogUtils.e("BaseUtils", "path -> " + filePath);
        File file = new File(filePath);
        Object bean = null;
        // A missing file yields null without opening anything. Null is also returned when reading
        // or deserializing fails, so callers cannot tell a missing file from an unreadable one.
        if (file.exists()) {
            ObjectInputStream inputStream = null;
            FileInputStream inputStream1 = null;
            try {
                inputStream1 = new FileInputStream(file);
                inputStream = new ObjectInputStream(inputStream1);
                // The stored object comes back typed as Object; the caller must cast it to the
                // type that saveObject wrote.
                bean = inputStream.readObject();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (inputStream1 != null) {
                        inputStream1.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return bean;
    }

    /**
     * Maps a nibble value 0–15 to its lowercase hex character for md5.
     */
    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8',
            '9', 'a', 'b', 'c', 'd', 'e', 'f'};

}
