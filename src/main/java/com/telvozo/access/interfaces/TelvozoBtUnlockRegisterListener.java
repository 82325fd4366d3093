/*
 * Registration result: onSuccess with no data, or onFailure with a message.
 */
package com.telvozo.access.interfaces;

public interface TelvozoBtUnlockRegisterListener {
    void onSuccess();

    void onFailure(String message);
}
