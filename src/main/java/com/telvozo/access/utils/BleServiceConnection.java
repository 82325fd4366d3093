/*
 * Service connection that stores the bound BtSmartService on the owner and initializes it. If an
 * unlock was requested while no service was bound, it then connects to the gate's MAC address.
 * Disconnection sets the owner's reference back to null, so later code sees the service as absent.
 */
package com.telvozo.access.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.telvozo.access.btsmart.BtSmartBinder;

final class BleServiceConnection implements ServiceConnection {

    final BleUnlockManager2 mOwner;

    BleServiceConnection(BleUnlockManager2 owner){
        mOwner = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // Captured before the assignment, so only a connection that replaces a null service
        // replays a pending unlock.
        boolean waiting = mOwner.smartService == null;

        try{
            mOwner.smartService = ((BtSmartBinder) service).getService();
            Log.i(mOwner.tag, "BtSmartService connected!");
        }catch(Exception e){

        }

        if(mOwner.smartService != null) {
            mOwner.smartService.initialize();
            if (waiting && mOwner.unlocking && mOwner.unlockRequested) {
                // 服务绑定前收到的开门请求
                BleUnlockManager2.connectTo(mOwner, mOwner.unlockInfo.getGateInfo().getMacAddress());
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        mOwner.smartService = null;
    }
}
