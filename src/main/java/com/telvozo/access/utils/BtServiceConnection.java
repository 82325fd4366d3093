/*
 * Gives BleUnlockManager its BtSmartService when the bound service connects and clears the
 * reference on disconnect, which makes the handlers that check mSmartService ignore their
 * messages.
 */
package com.telvozo.access.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.telvozo.access.btsmart.BtSmartBinder;

final class BtServiceConnection implements ServiceConnection {
    final BleUnlockManager manager;

    BtServiceConnection(BleUnlockManager bleUnlockManager) {
        manager = bleUnlockManager;
    }

    @Override
    public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
        // Any exception, such as a binder that is not a BtSmartBinder, is swallowed and leaves
        // mSmartService as it was.
        try {
            manager.mSmartService = ((BtSmartBinder) ibinder).getService();
            Log.i(manager.TAG, "BtSmartService connected!");
        } catch (Exception exception) {
        }
        // initialize is called only once a service object is held.
        if (null != manager.mSmartService) {
            manager.mSmartService.initialize();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentname) {
        manager.mSmartService = null;
    }

}
