/*
 * Operation callback reporting a success message, an error code and message, or a gate list
 * through onSelect.
 */
package com.telvozo.access.interfaces;

import com.telvozo.access.entity.TelvozoGateInfo;

import java.util.ArrayList;

public interface TelvozoBluetoothOperationListener {
    void onSuccess(String msg);

    void onFailure(String errorCode, String errorMsg);

    void onSelect(ArrayList<TelvozoGateInfo> list);
}
