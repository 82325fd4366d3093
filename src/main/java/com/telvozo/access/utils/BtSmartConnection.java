/*
 * Binds the operation to the BLE service. On connect it stores the service taken from the binder
 * and initializes it; on disconnect it clears that reference.
 */
package com.telvozo.access.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.telvozo.access.btsmart.BtSmartBinder;

/**
 * 连接服务
 */
final class BtSmartConnection implements ServiceConnection {
    BtSmartConnection(TelvozoBluetoothOperation operation) {
        this.operation = operation;
    }

    public final void onServiceConnected(ComponentName name, IBinder service) {
        operation.mService = ((BtSmartBinder) service).getService();
        Log.i(operation.TAG, "BtSmartService connected!");
        if (operation.mService != null)
            // 初始化
            operation.mService.initialize();
    }

    public final void onServiceDisconnected(ComponentName name) {
        // With mService null, both message handlers return early and ignore further messages.
        operation.mService = null;
    }

    final TelvozoBluetoothOperation operation;
}
