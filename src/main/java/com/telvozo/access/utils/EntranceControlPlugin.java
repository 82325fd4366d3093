/*
 * Static holder of the door-opening result listener; getmListener() returns null until code in
 * this package sets the field.
 */
package com.telvozo.access.utils;

import com.telvozo.access.interfaces.TelvozoBluetoothOperationListener;

/**
 * 门禁插件：调用方登记的开门结果监听，未登记时为null
 */
public class EntranceControlPlugin {
    static TelvozoBluetoothOperationListener mListener;

    public static TelvozoBluetoothOperationListener getmListener() {
        return mListener;
    }
}
