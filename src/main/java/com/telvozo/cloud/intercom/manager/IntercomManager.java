/*
 * Static entry point to the intercom stack: it initializes the native IOTC and AV layers and
 * starts IntercomService, sends HTTP POST requests for login, logout and the watch list, and turns
 * call actions into numbered send events on the CallManager singleton. Connection, media and
 * session data come from the ClientManager singleton, and the host and audio settings sit in the
 * IntercomConfig singleton. initIntercom sets the host that every request URL is built from and
 * the context that deInitIntercom later needs. Registered listeners live in CallManager's list.
 */
package com.telvozo.cloud.intercom.manager;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telvozo.cloud.intercom.common.IntercomConfig;
import com.telvozo.cloud.intercom.common.IntercomConstants;
import com.telvozo.cloud.intercom.common.IntercomUser;
import com.telvozo.cloud.intercom.engine.BaseUtils;
import com.telvozo.cloud.intercom.engine.ByteUtils;
import com.telvozo.cloud.intercom.engine.HttpPostUtil;
import com.telvozo.cloud.intercom.engine.LoginCallback;
import com.telvozo.cloud.intercom.engine.LogoutCallback;
import com.telvozo.cloud.intercom.engine.WatchListCallback;
import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.listener.IntercomListener;
import com.telvozo.cloud.intercom.listener.IntercomResponseListener;
import com.telvozo.cloud.intercom.listener.WatchResponseListener;
import com.telvozo.cloud.intercom.service.IntercomService;
import com.telvozo.core.utils.LogUtils;
import com.tutk.IOTC.AVAPIs;
import com.tutk.IOTC.IOTCAPIs;
import com.tutk.IOTC.St_SInfoEx;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class IntercomManager {

    private static final String TAG = "IntercomManager";
    /**
     * Set by initIntercom and read only by deInitIntercom; it stays null until initIntercom has
     * run.
     */
    private static Context mContext;

    public static void initIntercom(Context context) {
        // Delegates with the built-in default host, the same value used when a caller passes an
        // empty host.
        initIntercom(context, "iot.intercom.example");
    }

    public static void initIntercom(Context context, String host) {
        mContext = context;
        ClientManager clientManager = ClientManager.getInstance();
        // A non-zero result is only logged: AV initialization and the ClientManager context are
        // skipped, but the host, CallManager context and service start below still run.
        int ret = IOTCAPIs.IOTC_Initialize2(0);
        LogUtils.i("ClientManager", "initIOTCAV():" + ret);
        if (ret != IOTCAPIs.IOTC_ER_NoERROR) {
            LogUtils.i("ClientManager", "IOTCAPIs_Device exit...!!");
        } else {
            AVAPIs.avInitialize(32);
            clientManager.context = context;
        }
        // A null or empty host falls back to the default, so initIntercom(ctx, "") ends up with
        // the same host as initIntercom(ctx).
        if (TextUtils.isEmpty(host)) {
            host = "iot.intercom.example";
        }
        IntercomConfig.SingletonHolder.getInstance().host = host;
        CallManager.getInstance().context = context;
        // Starts IntercomService with an ACTION_MAIN intent; deInitIntercom stops it again through
        // the stored context.
        Intent intent2 = new Intent(Intent.ACTION_MAIN);
        intent2.setClass(context, IntercomService.class);
        context.startService(intent2);
    }

    /**
     * Tears down in the reverse order of initIntercom: the service first, then AV, then IOTC. It
     * needs initIntercom to have run so that mContext is set.
     */
    public static void deInitIntercom() {
        Intent i = new Intent(mContext, IntercomService.class);
        mContext.stopService(i);
        AVAPIs.avDeInitialize();
        IOTCAPIs.IOTC_DeInitialize();
    }


    private static int connectIntercom(String sn) {
        return ClientManager.getInstance().connectIOTCAV(sn);
    }

    /**
     * Drops the connection and reconnects to the serial number held by CallManager, closes media,
     * then creates send event 260. The connect result is ignored and an IOException from
     * closeMedia is only printed, so the method returns 0 in every case.
     */
    public static int reconnectIntercom() {
        disConnectIntercom();
        connectIntercom(CallManager.getInstance().sn);
        try {
            closeMedia();
        } catch (IOException e) {
            e.printStackTrace();
        }

        CallManager.getInstance().createNewSendEvent(260);
        return 0;
    }

    private static void disConnectIntercom() {
        ClientManager.getInstance().disconnectIOTCAV();
    }

    /**
     * Posts the caller's deviceNo and neighNo plus the stored username to the watch-list endpoint;
     * WatchListCallback passes the outcome to listener. The three log lines read IntercomUser, not
     * the parameters, so they can differ from what is actually sent.
     */
    public static void getWatchList(WatchResponseListener listener, String deviceNo, String neighNo) {
        WatchListCallback callback = new WatchListCallback(listener);
        Map<String, String> params = new HashMap<>();
        params.put("username", IntercomUser.getInstance().getUsername());
        params.put("neighNo", neighNo);
        params.put("deviceNo", deviceNo);

        LogUtils.e("HttpPostUtil", "getUsername:" + IntercomUser.getInstance().getUsername());
        LogUtils.e("HttpPostUtil", "getNeighNo:" + IntercomUser.getInstance().getNeighNo());
        LogUtils.e("HttpPostUtil", "getDeviceNo:" + IntercomUser.getInstance().getDeviceNo());

        String url = "http://" + IntercomConfig.SingletonHolder.getInstance().host + "/rest/app/outdoor/getWatchList";
        HttpPostUtil.post(url, params, callback, true);
    }

    /**
     * HttpPostUtil.context is assigned before the CLIENT_ID and CLIENT_SECRET metadata reads. The
     * password field is the MD5 of clientId followed by userName, and LoginCallback gets userName,
     * that hash and clientId to handle the reply. This is the only request here that passes false
     * as the last post argument.
     */
    public static void login(Context context, String userName, IntercomResponseListener listener) {
        HttpPostUtil.context = context;
        Map<String, String> params = new HashMap<>();
        params.put("userName", userName);

        String clientId = HttpPostUtil.getMetaData("CLIENT_ID");
        String clientSecret = HttpPostUtil.getMetaData("CLIENT_SECRET");
        String pwd = BaseUtils.md5(clientId + userName);
        LogUtils.i("HttpPostUtil", "clientId:" + clientId);

        params.put("password", pwd);
        // projectNum, osType and osVersion are fixed values, not read from the device.
        params.put("projectNum", "InC-1801");
        params.put("osType", "1");
        params.put("osVersion", "4.4");
        params.put("clientId", clientId);
        params.put("clientSecret", clientSecret);
        LoginCallback callback = new LoginCallback(listener, userName, pwd, clientId);

        String url = "http://" + IntercomConfig.SingletonHolder.getInstance().host + "/rest/api/third/app/user/login";
        HttpPostUtil.post(url, params, callback, false);
    }

    /**
     * Each of these three setters only stores its argument in a CallManager field (accountId,
     * deviceNo, houseNo), with no validation and no request.
     */
    public static void setXiaomiToken(String accountId) {
        CallManager.getInstance().accountId = accountId;
    }

    public static void setHuaweiToken(String deviceNo) {
        CallManager.getInstance().deviceNo = deviceNo;
    }

    public static void setJiguanToken(String houseNo) {
        CallManager.getInstance().houseNo = houseNo;
    }


    /**
     * Sends an empty parameter map to the logout endpoint; LogoutCallback reports the result to
     * listener.
     */
    public static void logout(IntercomResponseListener listener) {
        LogoutCallback callback = new LogoutCallback(listener);
        Map<String, String> params = new HashMap<>();
        String url = "http://" + IntercomConfig.SingletonHolder.getInstance().host + "/rest/api/third/app/user/logout";
        HttpPostUtil.post(url, params, callback, true);
    }

    /**
     * Adds the listener only if the list does not already contain it by equals, so registering the
     * same listener twice keeps one entry.
     */
    public static void addListener(IntercomListener listener) {
        CallManager callManager = CallManager.getInstance();
        if (!callManager.listeners.contains(listener)) {
            callManager.listeners.add(listener);
        }
    }

    /**
     * Removing an unregistered listener, or removing from an empty list, changes nothing.
     */
    public static void removeListener(IntercomListener listener) {
        CallManager callManager = CallManager.getInstance();
        if (callManager.listeners.size() > 0) {
            callManager.listeners.remove(listener);
        }
    }


    /**
     * Starts a call only when CallManager.sendState is 0; otherwise it returns false without
     * touching CallManager. True means initCall accepted code 256 and send event 256 was created.
     */
    public static boolean startCall(EventInfo eventInfo) {
        boolean result = false;
        if (CallManager.getInstance().sendState == 0) {
            result = invite(eventInfo);
        }
        return result;
    }

    /**
     * Unlike startCall, this does not check sendState; it relies only on initCall(257, ...) and
     * creates send event 257 when that returns true.
     */
    public static boolean startMonitor(EventInfo eventInfo) {
        boolean result = false;
        if (CallManager.getInstance().initCall(257, eventInfo)) {
            CallManager.getInstance().createNewSendEvent(257);
            result = true;
        }
        return result;
    }

    private static void closeMedia() throws IOException {
        ClientManager.getInstance().closeMedia();
    }

    /**
     * Event 256 is created only after initCall accepts it, so a rejected init returns false with
     * no event.
     */
    private static boolean invite(EventInfo eventInfo) {
        boolean result = false;
        if (CallManager.getInstance().initCall(256, eventInfo)) {
            CallManager.getInstance().createNewSendEvent(256);
            result = true;
        }
        return result;
    }

    /**
     * answerCall, openDoor and the parameterless terminateCall each create one fixed-code event
     * (258, 290, 261) with no state check here.
     */
    public static void answerCall() {
        CallManager.getInstance().createNewSendEvent(258);
    }

    /**
     * Passes the caller's reason code to createReasonSendEvent instead of the fixed event 261 that
     * the deprecated overload sends.
     */
    public static void terminateCall(int code) {
        CallManager.getInstance().createReasonSendEvent(code);
    }

    @Deprecated
    public static void terminateCall() {
        CallManager.getInstance().createNewSendEvent(261);
    }


    /**
     * openVideoCall and openAudioCall delegate straight to ClientManager; only the log text and
     * the called method differ.
     */
    public static void openVideoCall() {
        LogUtils.d(TAG, "openVideoCall() -- openVideoLabialSound");
        ClientManager.getInstance().openVideo();
    }

    public static void openAudioCall() {
        LogUtils.d(TAG, "openAudioCall() -- openAudioLabialSound");
        ClientManager.getInstance().openAudio();
    }

    /**
     * Acts only when sn equals CallManager.cid and sendState is non-zero. It builds a normal SDP
     * with from and to swapped, so the current 'to' becomes the sender, and hands its bytes and
     * byte length to parseSdp with code 261. A null sn throws NullPointerException.
     */
    public static void rcvHangUp(String sn) {
        if (sn.equals(CallManager.getInstance().cid)) {
            if (CallManager.getInstance().sendState != 0) {
                String from = CallManager.getInstance().to;
                String to = CallManager.getInstance().from;
                String sdp = CallManager.wrapNormalSdp(from, to, null);
                CallManager.getInstance().parseSdp(
                        261, sdp.getBytes(), sdp.getBytes().length);
            }
        }
    }

    /**
     * true creates event 288 and false creates event 289.
     */
    public static void videoChange(boolean isHighVideoEnabled) {
        if (isHighVideoEnabled) {
            CallManager.getInstance().createNewSendEvent(288);
        } else {
            CallManager.getInstance().createNewSendEvent(289);
        }
    }


    public static void openDoor() {
        CallManager.getInstance().createNewSendEvent(290);
    }

    /**
     * Non-positive values are replaced by defaults before storing: setAudioRateAndChannel(0, 2)
     * stores DEFAULT_AUDIO_RATE and channel 2, and positive values are kept as given.
     */
    public static void setAudioRateAndChannel(int rate, int channel) {
        rate = rate <= 0 ? IntercomConstants.DEFAULT_AUDIO_RATE : rate;
        channel = channel <= 0 ? IntercomConstants.DEFAULT_AUDIO_CHANNEL : channel;
        IntercomConfig.SingletonHolder.getInstance().audioRate = rate;
        IntercomConfig.SingletonHolder.getInstance().audioChannel = channel;
    }

    /**
     * Reads CallManager.hookStatus as it stands, without refreshing it.
     */
    public static String getMonitorHookStatus() {
        return CallManager.getInstance().hookStatus;
    }


    /**
     * Passes path unchanged to intercomSnapShot.
     */
    public static void snapShot(String path) {
        org.linphone.a_2.a().intercomSnapShot(path);
    }

    public static String getSDKVersion() {
        return "1.1.1.15";
    }

    public static String getNetStatus() {
        ClientManager clientManager = ClientManager.getInstance();
        return clientManager.getConnectMode();
    }

    /**
     * The IOTC call writes one int into the array, which ByteUtils.formatIp then turns into a
     * string.
     */
    private static String getTutkVersion() {
        int[] iVersion = new int[1];
        IOTCAPIs.IOTC_Get_Version(iVersion);
        return ByteUtils.formatIp(iVersion[0]);
    }

    /**
     * Reports RemoteNatType for the current ClientManager session as a label. It returns null when
     * sessionId is negative, when IOTC_Session_Check_Ex returns a negative result, or when the
     * type is outside 1 to 4; for example, type 3 yields "PRCNAT".
     */
    public static String getDeviceStSinfo() {
        String result = null;
        int ret;
        int getSessionInfoRet;
        St_SInfoEx StSInfo;

        ClientManager clientManager = ClientManager.getInstance();
        ret = clientManager.sessionId;
        if (ret >= 0) {
            StSInfo = new St_SInfoEx();
            // The check fills StSInfo in place; only a non-negative return lets its fields be
            // read.
            getSessionInfoRet = IOTCAPIs.IOTC_Session_Check_Ex(clientManager.sessionId, StSInfo);
            if (getSessionInfoRet >= 0) {
                if (StSInfo.RemoteNatType == 1) {
                    result = "FCNAT";
                } else if (StSInfo.RemoteNatType == 2) {
                    result = "ARCNAT";
                } else if (StSInfo.RemoteNatType == 3) {
                    result = "PRCNAT";
                } else if (StSInfo.RemoteNatType == 4) {
                    result = "SNAT";
                }
            }
        }

        return result;
    }

    /**
     * Same mapping and null cases as getDeviceStSinfo, but read from LocalNatType instead of
     * RemoteNatType.
     */
    public static String getAppStSinfo() {
        String result = null;
        int ret;
        int getSessionInfoRet;
        St_SInfoEx StSInfo;

        ClientManager clientManager = ClientManager.getInstance();
        ret = clientManager.sessionId;
        if (ret >= 0) {
            StSInfo = new St_SInfoEx();
            getSessionInfoRet = IOTCAPIs.IOTC_Session_Check_Ex(clientManager.sessionId, StSInfo);
            if (getSessionInfoRet >= 0) {
                if (StSInfo.LocalNatType == 1) {
                    result = "FCNAT";
                } else if (StSInfo.LocalNatType == 2) {
                    result = "ARCNAT";
                } else if (StSInfo.LocalNatType == 3) {
                    result = "PRCNAT";
                } else if (StSInfo.LocalNatType == 4) {
                    result = "SNAT";
                }
            }
        }

        return result;
    }

}
