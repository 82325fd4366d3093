/*
 * Stand-in for linphone's LinphoneService (obfuscated as org.linphone.b); only its class name is used.
 */
package org.linphone;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class b extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
