/*
 * Stand-in for the intercom vendor's linphone LinphoneManager (obfuscated as org.linphone.a_2). There is
 * no media engine: a snapshot is a blank image file.
 */
package org.linphone;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.FileOutputStream;
import java.io.IOException;

public class a_2 {
    private static a_2 instance;

    /** createAndStart */
    public static synchronized a_2 a(Context context, c.f listener) {
        return a();
    }

    /** getInstance */
    public static synchronized a_2 a() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    public void intercomSnapShot(String path) {
        Bitmap blank = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        try {
            FileOutputStream out = new FileOutputStream(path);
            blank.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
