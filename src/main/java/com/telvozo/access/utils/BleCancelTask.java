/*
 * Runnable that, when run, calls matchGateDevices on its BleUnlockManager2 owner.
 */
package com.telvozo.access.utils;

final class BleCancelTask implements Runnable{

    final BleUnlockManager2 mOwner;

    BleCancelTask(BleUnlockManager2 owner){
        this.mOwner = owner;
    }

    @Override
    public final void run() {
        mOwner.matchGateDevices();
    }
}
