/*
 * Delivers WAN notifications posted by ConnectWan to CallManager on this handler's looper. What 1
 * carries push body bytes in obj for notifyHouseChanged, and what 3 reports a login elsewhere and
 * calls notifyWanLoginout; other codes are ignored.
 */
package com.telvozo.cloud.intercom.connect2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.telvozo.cloud.intercom.manager.CallManager;
import com.telvozo.core.utils.LogUtils;

/**
 * 消息处理器
 */
public final class MsgHandler extends Handler {

    public MsgHandler(Looper looper) {
        super(looper);
    }

    @Override
    public final void handleMessage(Message msg) {
        LogUtils.v("MsgHandler", "handleMessage msg.what：" + msg.what);
        switch (msg.what) {
            // 推送消息
            case 1:
                LogUtils.v("MsgHandler", "msg.what = rcv_data_wan_msg_push");
                byte[] datas = (byte[]) msg.obj;
                CallManager.getInstance().notifyHouseChanged(datas);
                break;
            // 重复登录
            case 3:
                LogUtils.v("MsgHandler", "msg.what = rcv_data_wan_logout");
                // The exit cause type in arg1 is only logged and is not passed to CallManager.
                LogUtils.i("MsgHandler", "USER_EXIT_CAUSE type = " + msg.arg1);
                CallManager.getInstance().notifyWanLoginout();
                break;
            default:
                break;
        }
    }
}
