/*
 * Binder that carries a BtSmartService reference, so a bound client can call getService().
 */
package com.telvozo.access.btsmart;

import android.os.Binder;

/**
 * BtSmartService的绑定对象
 */
public class BtSmartBinder extends Binder {
    private final BtSmartService mService;

    BtSmartBinder(BtSmartService service) {
        mService = service;
    }

    public BtSmartService getService() {
        return mService;
    }
}
