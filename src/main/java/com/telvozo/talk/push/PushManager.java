/*
 * Turns push messages into intercom actions through one lazily created instance. init starts the
 * JPush SDK. pushMessageChange parses JSON into PushBean, and filterPush drops pushes that are
 * expired or whose pid was already seen. Only new, live pushes reach handlePushMsg, which starts a
 * call on command 18 or hangs up on command 19. The pid list is the shared state; it is read and
 * changed only inside the synchronized filterPush.
 */
package com.telvozo.talk.push;

import android.content.Context;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.google.gson.Gson;
import com.telvozo.cloud.intercom.common.IntercomUser;
import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.manager.IntercomManager;
import com.telvozo.talk.bean.PidBean;
import com.telvozo.talk.bean.PushArgBean;
import com.telvozo.talk.bean.PushBean;
import com.telvozo.talk.bean.PushDetailBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 推送管理类
 */
public class PushManager {

    private static final String TAG = PushManager.class.getSimpleName();
    private static final int IDLE = 0;          // 空闲 (推送状态)
    private static final int CALL_CMD = 18;     // 呼叫 (推送状态)
    private static final int CANCEL_CMD = 19;   // 取消 (推送状态)

    /**
     * volatile makes the double-checked locking in getInstance hand other threads a fully built
     * instance.
     */
    private static volatile PushManager mInstance = null;

    private Context mContext;
    private String fromPushStr = "";
    private List<PidBean> pidBeanList = new ArrayList<PidBean>();

    private PushManager() {
    }

    public static PushManager getInstance() {
        if (mInstance == null) {
            synchronized (PushManager.class) {
                if (mInstance == null) {
                    mInstance = new PushManager();
                }
            }
        }
        return mInstance;
    }

    /**
     * JPush start-up errors are logged, not rethrown, so the caller cannot tell whether init
     * succeeded.
     */
    public void init(Context context) {
        try {
            mContext = context;
            JPushInterface.setDebugMode(true); // 设置开启日志,发布时请关闭日志
            JPushInterface.init(context); // 初始化 JPush
        } catch (Exception e) {
            Log.d(TAG, "initPush() exception : " + e.toString());
        }
    }

    /**
     * 推送
     */
    public void pushMessageChange(String message) {
        Log.e(TAG, "pushMessageChange() msg : " + message);
        // Gson returns null for empty input, which the null check below skips.
        PushBean pushBean = new Gson().fromJson(message, PushBean.class);
        if (pushBean != null) {
            // 推送过滤
            filterPush(pushBean);
        }
    }

    /**
     * 过滤推送
     */
    private synchronized void filterPush(PushBean pushBean) {
        PushDetailBean pushDetailBean = pushBean.aps;
        if (pushDetailBean != null) {
            /** 过滤推送
             * 推送中的pid每次都会发变化
             * pid = pidTime(时间戳) + 随机数(后面4位)
             * expiryTime = pidTime + validTime*1000
             * nowTime = System.currentTimeMillis()
             */
            String pid = pushDetailBean.pid;
            // The pid must keep at least one digit after its four-digit random suffix is removed.
            if (pid == null || pid.length() <= 4) {
                Log.w(TAG, "invalid pid:" + pid);
                return;
            }
            // Example: pid "10000000000005678" gives pidstr "1000000000000", so pidTime is
            // 1000000000000 ms. With validTime 30, expiryTime is 1000000030000.
            String pidstr = pid.substring(0, pid.length() - 4);
            long pidTime;
            try {
                pidTime = Long.parseLong(pidstr);
            } catch (NumberFormatException e) {
                Log.w(TAG, "invalid pid:" + pid);
                return;
            }
            Log.i(TAG, "pidTime:" + pidTime);
            int validTime = pushDetailBean.validTime;
            // validTime is in seconds, so it is scaled to milliseconds to match pidTime.
            long expiryTime = pidTime + (validTime * 1000);
            Log.i(TAG, "expiryTime:" + expiryTime);
            long nowTime = System.currentTimeMillis();
            Log.i(TAG, "nowTime:" + nowTime);
            // Pushes already past expiry are ignored and not recorded.
            if (expiryTime > nowTime) {
                // 过滤掉过期了的pid
                for (int index = pidBeanList.size() - 1; index >= 0; index--) {
                    if (pidBeanList.get(index).expiryTime < nowTime) {
                        pidBeanList.remove(index);
                    }
                }
                Log.i(TAG, "pid:" + pid);
                // 判断是否是第一次
                boolean isContain = false;
                for (PidBean pidBean : pidBeanList) {
                    // The whole pid is compared, suffix included, so two pushes with the same time
                    // but different suffixes are both handled.
                    if (pidBean.pid.equals(pid)) {
                        isContain = true;
                    }
                }
                Log.i(TAG, "isContain:" + isContain);
                // The pid is stored before handling, so repeats are dropped until its expiry
                // passes.
                if (!isContain) {
                    PidBean pidBean = new PidBean();
                    pidBean.pid = pid;
                    pidBean.expiryTime = expiryTime;
                    pidBeanList.add(pidBean);
                    /**
                     * 此处处理推送消息
                     */
                    handlePushMsg(pushDetailBean);
                }
            }
        }
    }

    /**
     * 推送消息处理
     *
     * @param pushDetailBean
     */
    private void handlePushMsg(PushDetailBean pushDetailBean) {
        PushArgBean pushArgBean = pushDetailBean.arg;
        // Pushes without an arg are ignored, and so are commands other than 18 and 19.
        if (pushArgBean != null) {
            Log.i(TAG, "fsm: PUSH_CMD =" + pushDetailBean.cmd);
            if (pushDetailBean.cmd == CALL_CMD) {
                // 呼叫
                EventInfo event = new EventInfo();
                long accountId = IntercomUser.getInstance().getAccountId();
                event.accountId = accountId;// 住户ID
                event.deviceNo = pushArgBean.deviceNo;// 设备编号
                event.cid = pushArgBean.callId;// 呼叫ID
                event.deviceMark = pushArgBean.deviceMark;// 呼叫设备标识
                event.sn = pushArgBean.sn;// 呼叫者sn，APP呼叫必传
                event.neighStructure = pushArgBean.neighStructure;// APP 呼叫时的邻居号, 显示使用
                event.neighNo = pushArgBean.neighNo;// APP的ID
                // Calls started from a push always request video.
                event.videoOpen = 1;// 呼叫是否请求视频
                IntercomManager.startCall(event);
            } else if (pushDetailBean.cmd == CANCEL_CMD) {
                // 取消
                IntercomManager.rcvHangUp(pushArgBean.callId);
                fromPushStr = "";
            }
        }
    }
}
