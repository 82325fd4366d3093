/*
 * Bluetooth access result: a flag with a gate list on success, a flag with an error code on
 * failure.
 */
package com.telvozo.access.interfaces;

import com.telvozo.access.entity.TelvozoGateInfo;

import java.util.List;

public interface TelvozoBluetoothAccessListener {
    void onSuccess(boolean bResult, List<TelvozoGateInfo> listInfo);

    void onFailure(boolean bResult, String errorCode);
}
