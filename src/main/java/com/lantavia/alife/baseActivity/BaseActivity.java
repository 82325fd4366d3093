/*
 * Activity base with three helpers: a runtime-permission request whose outcome goes to a
 * PermissionListener, passing a push token to the cloud intercom, and starting an outdoor-unit
 * monitor. requestRunPermisssion stores its listener in mListener, and onRequestPermissionsResult
 * reports to that listener later. toMonitor builds an EventInfo from the intercom user and the
 * chosen device, and opens the call screen only when the monitor starts.
 */
package com.lantavia.alife.baseActivity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.telvozo.cloud.intercom.common.IntercomUser;
import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.entity.IntercomMonitorBean;
import com.telvozo.cloud.intercom.manager.IntercomManager;
import com.telvozo.talk.activity.IntercomCallActivity;
import com.uzmap.pkg.openapi.ExternalActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面基类：运行时权限申请、极光推送Token、可视对讲监视
 */
public class BaseActivity extends ExternalActivity {
    /**
     * Request code that onRequestPermissionsResult matches to pick out this class's own requests.
     */
    private static final int REQUEST_PERMISSION = 1;
    /**
     * Holds the listener of the most recent request; a new request replaces it before any earlier
     * result arrives.
     */
    private PermissionListener mListener;

    /**
     * 申请运行时权限，全部已授权时直接回调onGranted
     */
    public void requestRunPermisssion(String[] permissions, PermissionListener listener) {
        mListener = listener;
        List<String> permissionList = new ArrayList<String>();
        for (String permission : permissions) {
            // Only permissions not yet granted are requested. For example, camera granted and
            // microphone not gives a one-item request.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(permission);
            }
        }
        if (permissionList.isEmpty()) {
            // Called at once, with no system dialog, when every permission is already granted or
            // the array is empty.
            listener.onGranted();
        } else {
            ActivityCompat.requestPermissions(this, permissionList.toArray(new String[permissionList.size()]), REQUEST_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION && mListener != null) {
            List<String> deniedPermission = new ArrayList<String>();
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    deniedPermission.add(permissions[i]);
                }
            }
            // An empty grantResults means the request was interrupted, so it counts as denied and
            // onDenied gets an empty list.
            if (grantResults.length > 0 && deniedPermission.isEmpty()) {
                mListener.onGranted();
            } else {
                mListener.onDenied(deniedPermission);
            }
        }
    }

    /**
     * 把极光推送Token交给云对讲，登录后上传；Token为空时返回false
     */
    public boolean setJPushToken(String token) {
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        IntercomManager.setJiguanToken(token);
        return true;
    }

    /**
     * 监视室外机：发起监视并打开视频页面
     */
    public void toMonitor(Context context, IntercomMonitorBean monitorBean) {
        EventInfo eventInfo = new EventInfo();
        // The account and the house number come from the logged-in intercom user; the device
        // fields come from the chosen monitor bean.
        eventInfo.accountId = IntercomUser.getInstance().getAccountId();
        eventInfo.houseNo = IntercomUser.getInstance().getDeviceNo();
        eventInfo.neighNo = monitorBean.neighNo;
        eventInfo.deviceNo = monitorBean.deviceNo;
        eventInfo.deviceMark = monitorBean.deviceMark;
        eventInfo.deviceName = monitorBean.deviceName;
        eventInfo.sn = monitorBean.sn;
        eventInfo.videoOpen = 1;
        // The call screen opens only if startMonitor reports success; on false nothing is shown.
        if (IntercomManager.startMonitor(eventInfo)) {
            Intent intent = new Intent(context, IntercomCallActivity.class);
            Bundle bundle = new Bundle();
            // The EventInfo goes to IntercomCallActivity as a Serializable extra under the key
            // "eventInfo".
            bundle.putSerializable("eventInfo", eventInfo);
            intent.putExtras(bundle);
            context.startActivity(intent);
        }
    }
}
