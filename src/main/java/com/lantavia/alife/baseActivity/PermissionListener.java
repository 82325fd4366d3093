/*
 * Callback for a permission request: either granted, or given the denied permission names.
 */
package com.lantavia.alife.baseActivity;

import java.util.List;

public interface PermissionListener {
        void onGranted();
        void onDenied(List<String> deniedPermission);
}
