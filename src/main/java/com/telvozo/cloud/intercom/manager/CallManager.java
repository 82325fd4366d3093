/*
 * Keeps the state of one intercom call in a single shared instance and turns outgoing commands and
 * incoming replies into EventInfo objects handed to IntercomService through startService. initCall
 * fills in the from/to addresses and call identity, and createNewSendEvent and
 * createReasonSendEvent build requests stamped with a millisecond rid. Each typed request's event
 * type is remembered in pendingEvents, so parseSdp can match a reply's RID and recover that type.
 * onTimerTick advances four timers by 20 ms per call and emits timeout command 512, heartbeat
 * command 293, or network-quality callbacks. The notify methods pass each result to every
 * registered IntercomListener, and context must be assigned before any send, receive or type-257
 * initCall.
 */
package com.telvozo.cloud.intercom.manager;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.telvozo.cloud.intercom.engine.ByteUtils;
import com.telvozo.cloud.intercom.entity.EventInfo;
import com.telvozo.cloud.intercom.entity.EventRecord;
import com.telvozo.cloud.intercom.listener.IntercomListener;
import com.telvozo.cloud.intercom.service.IntercomService;
import com.telvozo.core.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 呼叫管理类
 * 内部单例
 */
public final class CallManager {
    private static final String LOG_TAG = "CallManager";
    /**
     * Caller and callee addresses and the serial, copied into every outgoing EventInfo; initCall
     * sets them.
     */
    String from;
    String to;
    String sn;
    public String accountId;
    public String deviceNo;
    public String houseNo;
    /***
     * 状态，分机hook状态
     */
    public String hookStatus;

    /**
     * parseSdp overwrites this from both From= and Resolution= lines, so whichever line comes
     * later in the text wins.
     */
    private String resolution;
    /**
     * Captured only by initCall type 256 and copied by parseSdp onto every received event.
     */
    private String neighStructure;
    private String neighNo;
    /**
     * 消息交互 发送 状态，0:空闲
     */
    public int sendState = 0;

    /**
     * Starts true and becomes false only when a received MonitorHookSupport line carries anything
     * other than exactly 1.
     */
    public boolean monitorHookSupport = true;

    /**
     * 是否有摄像头设备
     */
    public boolean videoDeviceSupport = true;

    /**
     * 通话连接标识
     */
    String cid;

    /**
     * 设备端手机标识
     */
    String deviceMark;

    /**
     * 设备端名称
     */
    private String deviceName;

    /**
     * 是否正在视屏显示中
     */
    private int videoOpen;

    /**
     * counter
     */
    int videoFrameCount;
    /**
     * Frame counters read by the rate check in onTimerTick, which divides them by 5; they are
     * zeroed after every check and by stopRateTimer.
     */
    int audioFrameCount;

    /**
     * Every send, every receive and the service restart in initCall build an Intent from this, so
     * it must be set before any of them.
     */
    Context context;
    /**
     * 缓存，发送/接收事件信息类
     */
    private List<EventRecord> pendingEvents = new ArrayList<>();

    /**
     * 事件监听者
     */
    public List<IntercomListener> listeners = new ArrayList<>();

    /**
     * Per-request timer where a timeOut of 0 means stopped; a timeOut of exactly 5000 makes the
     * resulting timeout event type 9 in createNewSendEvent.
     */
    private EventInfo timerA = new EventInfo();
    /**
     * 用于记录呼叫的最长时间限制
     */
    public EventInfo fullTimer = new EventInfo();
    /**
     * Repeating timer: on expiry only runTime is reset, not timeOut, so it keeps firing until
     * stopped.
     */
    private EventInfo heartBeatTimer = new EventInfo();

    /**
     * 用户网络速度评估
     */
    public EventInfo rateTimer = new EventInfo();

    /**
     * Private, so the only instance is the one SingletonHolder creates.
     */
    private CallManager() {
    }

    /**
     * 单例
     */
    public static synchronized CallManager getInstance() {
        // The holder class is initialised on first access, so INSTANCE is built once, and class
        // loading makes that thread-safe.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Builds the newline-separated key=value text that parseSdp reads back, with From, To and RID
     * lines. A null or empty rid is replaced by the current time in milliseconds.
     */
    public static String wrapNormalSdp(String localName, String serverName, String rid) {
        StringBuilder sb = new StringBuilder();
        sb.append("From=").append(localName).append("\n");
        sb.append("To=").append(serverName).append("\n");
        if (TextUtils.isEmpty(rid)) {
            long rid2 = System.currentTimeMillis();
            sb.append("RID=").append(rid2).append("\n");
        } else {
            sb.append("RID=").append(rid).append("\n");
        }
        String sdpStr = sb.toString();
        LogUtils.i(LOG_TAG, "wrapNormalSdp(): sdp = " + sdpStr);
        return sdpStr;
    }

    /**
     * Same layout and RID fallback as wrapNormalSdp, plus a Reason line only when reason is
     * non-empty; parseSdp hands a received Reason value to notifyHangupReason.
     */
    public static String wrapSdpWithReason(String localName, String serverName, String id, String reason) {
        StringBuilder sb = new StringBuilder();
        sb.append("From=").append(localName).append("\n");
        sb.append("To=").append(serverName).append("\n");

        if (TextUtils.isEmpty(id)) {
            long rid2 = System.currentTimeMillis();
            sb.append("RID=").append(rid2).append("\n");
        } else {
            sb.append("RID=").append(id).append("\n");
        }

        if (!TextUtils.isEmpty(reason)) {
            sb.append("Reason=").append(reason).append("\n");
        }

        String sdpStr = sb.toString();
        LogUtils.i(LOG_TAG, "wrapNormalSdp() sdp : " + sdpStr);
        return sdpStr;
    }

    /**
     * Unlike the other builders, this writes rid as given with no time fallback. It also adds CID,
     * DID, and an AudioBackChannel read from ClientManager's free channel at build time.
     */
    public static String wrapReconnectSdp(String localName, String serverName, String rid,
                                           String cid, String did) {
        StringBuilder sb = new StringBuilder();
        sb.append("From=").append(localName).append("\n");
        sb.append("To=").append(serverName).append("\n");
        sb.append("CID=").append(cid).append("\n");
        sb.append("DID=").append(did).append("\n");
        sb.append("RID=").append(rid).append("\n");
        sb.append("AudioBackChannel=").append(
                ClientManager.getInstance().getFreeChannel()).append("\n");
        String sdpStr = sb.toString();
        LogUtils.i(LOG_TAG, "wrapReconnectSdp() sdp : " + sdpStr);
        return sdpStr;
    }

    /**
     * 从源字符串中解析sdp字段
     *
     * @param cmd  网络交互命令
     * @param buf  收到的字节流
     * @param size 收到字节流的长度
     */
    public final void parseSdp(int cmd, byte[] buf, int size) {
        EventInfo eventInfo = new EventInfo();
        // Only the first size bytes of buf are decoded, using the platform default charset.
        String sdpStr = new String(buf, 0, size);
        LogUtils.i(LOG_TAG, "parseSDP(): ioCtrlRcvBuf: cmd=" + cmd);
        LogUtils.i(LOG_TAG, sdpStr);
        try {
            // Lines are matched by substring in this branch order, so a line containing several
            // keys is handled only by the first matching branch. The value is the text between the
            // first and any second '='.
            String[] sdps = sdpStr.split("\n");
            for (int i = 0; i < sdps.length; i++) {
                if (sdps[i].contains("From=")) {
                    // From also seeds resolution; a later Resolution line replaces it.
                    eventInfo.from = sdps[i].split("=")[1];
                    CallManager.getInstance().resolution = eventInfo.from;
                } else if (sdps[i].contains("To=")) {
                    eventInfo.to = sdps[i].split("=")[1];
                } else if (sdps[i].contains("RID")) {
                    eventInfo.rid = sdps[i].split("=")[1];
                } else if (sdps[i].contains("Resolution")) {
                    CallManager.getInstance().resolution = sdps[i].split("=")[1];
                } else if (sdps[i].contains("HookStatus")) {
                    CallManager.getInstance().hookStatus = sdps[i].split("=")[1];
                } else if (sdps[i].contains("MonitorHookSupport")) {
                    String support = sdps[i].split("=")[1];
                    // Only the exact string 1 counts as supported; any other value, including an
                    // empty one, turns the flag off.
                    CallManager.getInstance().monitorHookSupport = TextUtils.equals("1", support);
                } else if (sdps[i].contains("VideoDevice")) {
                    String support = sdps[i].split("=")[1];
                    CallManager.getInstance().videoDeviceSupport = TextUtils.equals("1", support);
                } else if (sdps[i].contains("Reason")) {
                    String reason = sdps[i].split("=")[1];
                    notifyHangupReason(reason);
                }
            }
        } catch (Exception e) {
            // A line without '=' throws here and ends parsing early; fields already read are kept,
            // and the event is still dispatched below.
            e.printStackTrace();
        }

        LogUtils.i(LOG_TAG, "createNewRcvEvent(): " + cmd);
        eventInfo.isRequest = false;
        eventInfo.cmdType = cmd;
        // Received events default to type 0 and take a type only when their RID matches a pending
        // send.
        eventInfo.eventType = 0;
        eventInfo.deviceName = deviceName;
        eventInfo.cid = cid;
        eventInfo.neighStructure = neighStructure;
        eventInfo.neighNo = neighNo;

        // 按rid匹配缓存的发送事件，取出其事件类型
        if (eventInfo.rid != null) {
            // RIDs are the millisecond stamps assigned in createNewSendEvent, so a reply that
            // echoes one recovers that request's event type.
            long rid = Long.parseLong(eventInfo.rid);
            List<EventRecord> records = pendingEvents;
            for (EventRecord record : records) {
                if (rid == record.rid) {
                    eventInfo.eventType = record.eventType;
                    // The removal is followed at once by break, so the loop's iterator is not used
                    // again; each pending record answers at most one reply.
                    records.remove(record);
                    break;
                }
            }
        }

        LogUtils.i(LOG_TAG, "createNewRcvEvent(): rcvState:"
                + CallManager.getInstance().sendState + " eventType:"
                + eventInfo.eventType);
        // The parsed event travels as the eventInfo extra; startService delivers it to the running
        // service or starts the service first.
        Intent intent = new Intent(context, IntercomService.class);
        intent.putExtra("eventInfo", eventInfo);
        context.startService(intent);
    }

    /**
     * 监视成功
     *
     * @param cmd
     * @param hookSupport
     * @param videoDevice
     */
    public final void notifyMonitorSuccess(int cmd, boolean hookSupport, boolean videoDevice) {
        // Each listener gets both monitorSuccess overloads, the one-argument form first.
        for (IntercomListener listener : listeners) {
            listener.monitorSuccess(cmd);
            listener.monitorSuccess(cmd, hookSupport, videoDevice);
        }
    }

    /**
     * 检查服务是否在运行
     */
    public static boolean isServiceRunning(Context ctx, String serviceName) {
        // Returns false for a null or empty name without querying the system.
        boolean running = false;
        if (!TextUtils.isEmpty(serviceName)) {
            ActivityManager activityManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            // Only the first 30 entries the system reports are checked, so a match beyond them
            // reads as not running.
            List<ActivityManager.RunningServiceInfo> services =
                    activityManager.getRunningServices(30);
            for (int i = 0; i < services.size(); i++) {
                if (TextUtils.equals(services.get(i).service.getClassName(), serviceName)) {
                    running = true;
                    break;
                }
            }
        }
        return running;
    }

    /**
     * 命令类型转换为事件类型，未列出的命令为0
     */
    private static int cmdToEventType(int cmd) {
        // Worked example: 261 gives 3, while 512 gives 0. Timeout sends are therefore never cached
        // in pendingEvents and get their type later in createNewSendEvent.
        int eventType = 0;
        switch (cmd) {
            case 256:
                eventType = 1;
                break;
            case 257:
                eventType = 2;
                break;
            case 260:
                eventType = 8;
                break;
            case 261:
                eventType = 3;
                break;
            case 288:
                eventType = 5;
                break;
            case 289:
                eventType = 6;
                break;
            case 290:
                eventType = 4;
                break;
            case 293:
                eventType = 7;
                break;
            default:
                break;
        }
        return eventType;
    }

    /**
     * 重置，关闭所有使用通道
     */
    private void forceReset() {
        LogUtils.i(LOG_TAG, "forceReset()");
        // Closes every ClientManager channel and returns sendState to idle; initCall uses this
        // before a new type-256 session and when a type-257 call finds the line busy.
        ClientManager.getInstance().closeAll();
        sendState = 0;
    }

    /**
     * 添加新的缓存事件
     */
    private void addPendingEvent(EventRecord event) {
        pendingEvents.add(event);
    }

    /**
     * 创建一个请求事件，由Service发送
     *
     * @param cmd
     */
    public final void createNewSendEvent(int cmd) {
        // Fills a request from the current session fields and caches its type under its rid so
        // parseSdp can match the reply. It then hands the request to IntercomService.
        LogUtils.i(LOG_TAG, "createNewSendEvent(): " + cmd);
        EventInfo eventInfo = new EventInfo();
        // The rid is the current time in milliseconds; two sends in the same millisecond get equal
        // rids, and a reply matches the first such record in the list.
        long rid = System.currentTimeMillis();
        eventInfo.cmdType = cmd;
        eventInfo.isRequest = true;
        eventInfo.from = from;
        eventInfo.to = to;
        eventInfo.sn = sn;
        eventInfo.rid = String.valueOf(rid);
        eventInfo.cid = cid;
        eventInfo.eventType = cmdToEventType(cmd);
        eventInfo.deviceMark = deviceMark;
        eventInfo.deviceName = deviceName;
        LogUtils.i(LOG_TAG,
                "createNewSendEvent(): eventInfo.deviceName:"
                        + eventInfo.deviceName);
        // With no name from initCall, the destination address is used and kept for later events.
        if(eventInfo.deviceName == null){
            eventInfo.deviceName = to;
            deviceName = eventInfo.deviceName;
        }
        eventInfo.timeOut = 0;
        eventInfo.videoOpen = this.videoOpen;
        // Only events with a non-zero type are cached, and the cache stops growing at 100 entries.
        // Events sent after that still go out, but their replies keep type 0.
        if (eventInfo.eventType != 0 && pendingEvents.size() < 100) {
            EventRecord rcd = new EventRecord();
            rcd.eventType = eventInfo.eventType;
            rcd.rid = rid;
            addPendingEvent(rcd);
        }
        // For command 258 a free ClientManager channel is placed in the event.
        if (cmd == 258) {
            int channel = ClientManager.getInstance().getFreeChannel();
            eventInfo.channel = channel;
        }
        // 超时命令
        if (cmd == 512) {
            // onTimerTick calls this before clearing timerA.timeOut, so an expiring 5000 ms timerA
            // still reads 5000 here and yields type 9. Any other timeout copies the newest pending
            // record's type; for example, after a 261 send leaves a type-3 record, the timeout
            // carries type 3.
            if (timerA.timeOut == 5000) {
                //呼叫响应超时
                eventInfo.eventType = 9;
            } else {
                //记录超时从哪个事件开始的
                try {
                    int size = pendingEvents.size();
                    if (size > 0) {
                        eventInfo.eventType = pendingEvents.get(size - 1).eventType;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            LogUtils.i(LOG_TAG,
                    "createNewSendEvent(): TimeoutEventType=" + eventInfo.eventType);
        }
        LogUtils.i(LOG_TAG,
                "createNewSendEvent(): sendState:"
                        + CallManager.getInstance().sendState
                        + ",eventType=" + eventInfo.eventType);
        Intent intent = new Intent(context, IntercomService.class);
        intent.putExtra("eventInfo", eventInfo);
        context.startService(intent);
    }

    /**
     * 通知挂断原因
     */
    private void notifyHangupReason(String reason) {
        for (IntercomListener listener : listeners) {
            listener.hangupReasonAck(reason);
        }
    }

    /**
     * 开始计时，超时发送超时事件
     */
    public final void startTimerA(int timeout) {
        // runTime is reset so a restart counts from zero; a timeout of 0 or less leaves the timer
        // stopped at the next tick.
        synchronized (timerA) {
            LogUtils.i(LOG_TAG, "startTimerA() - mill second = " + timeout);
            timerA.cmdType = 513;
            timerA.timeOut = timeout;
            timerA.runTime = 0;
            LogUtils.i(LOG_TAG, "startTimerA() - timer A = " + timerA);
        }
    }

    /**
     * 关闭本次定时
     */
    public final void stopTimerA() {
        synchronized (timerA) {
            LogUtils.i(LOG_TAG, "stopTimerA()");
            // A zero timeOut stops the timer; the next tick then clears runTime.
            timerA.timeOut = 0;
        }
    }

    /**
     * At 20 ms per tick, a 15000 ms timeout fires command 293 every 750 ticks.
     */
    public final void startHeartBeatTimer() {
        synchronized (heartBeatTimer) {
            LogUtils.i(LOG_TAG, "startHeartBeatTimer() - mill second = 15000");
            heartBeatTimer.cmdType = 513;
            heartBeatTimer.timeOut = 15000;
            heartBeatTimer.runTime = 0;
            LogUtils.i(LOG_TAG, "startHeartBeatTimer() - heart timer = " + heartBeatTimer);
        }
    }

    /**
     * 关闭本次定时
     */
    public final void stopHeartBeatTimer() {
        synchronized (heartBeatTimer) {
            LogUtils.i(LOG_TAG, "stopHeartBeatTimer()");
            heartBeatTimer.timeOut = 0;
        }
    }

    /**
     * 清除本次通话缓存的事件
     */
    public final void clearSession() {
        // Once the pending rid records are gone, replies arriving later get event type 0.
        pendingEvents.clear();
    }

    /**
     * 关闭网络速度评估定时，并清空帧计数
     */
    public final void stopRateTimer() {
        synchronized (rateTimer) {
            LogUtils.i(LOG_TAG, "stopRateTimer()");
            videoFrameCount = 0;
            audioFrameCount = 0;
            // The counters are cleared under the same lock the rate check uses, so a tick never
            // judges a half-reset count.
            rateTimer.timeOut = 0;
        }
    }

    /**
     * 每次调用各计时器前进20毫秒
     * 完全超时，呼叫超时
     */
    public final void onTimerTick() {
        // Each timer is guarded by its own lock, and every call adds 20 ms to each running timer;
        // for example, timerA started at 5000 expires on the 250th tick. A stopped timer has its
        // runTime cleared instead.
        synchronized (timerA) {
            if (timerA.timeOut > 0) {
                //如果可以运行
                timerA.runTime += 20;
                if (timerA.runTime >= timerA.timeOut) {
                    LogUtils.i(LOG_TAG, "createTimeOutEvent(): io ctrl send time out");
                    // I control 发送 超时
                    createNewSendEvent(512);
                    timerA.timeOut = 0;
                }
            } else {
                //如果已经停止运行
                timerA.runTime = 0;
            }
        }

        // fullTimer is public, and setting its timeOut above 0 arms it; like timerA it fires once
        // and then stops itself.
        synchronized (fullTimer) {
            //如果可以运行
            if (fullTimer.timeOut > 0) {
                fullTimer.runTime += 20;

                if (fullTimer.runTime >= fullTimer.timeOut) {
                    LogUtils.i(LOG_TAG, "createTimeOutEvent(): full time out");
                    //全局超时
                    createNewSendEvent(512);
                    //关闭本次定时
                    fullTimer.timeOut = 0;
                }
            } else {
                //如果已经停止运行
                fullTimer.runTime = 0;
            }
        }

        synchronized (heartBeatTimer) {
            //如果可以运行
            if (heartBeatTimer.timeOut > 0) {
                heartBeatTimer.runTime += 20;
                if (heartBeatTimer.runTime >= heartBeatTimer.timeOut) {
                    LogUtils.i(LOG_TAG, "createTimeOutEvent(): send heart keep alive");
                    // 发送心跳
                    createNewSendEvent(293);
                    // Only runTime resets, so heartbeats repeat until stopHeartBeatTimer zeroes
                    // timeOut.
                    heartBeatTimer.runTime = 0;
                }
            } else {
                //如果已经停止运行
                heartBeatTimer.runTime = 0;
            }
        }
        //评估网络状态
        synchronized (rateTimer) {
            //如果可以运行
            if (rateTimer.timeOut > 0) {
                rateTimer.runTime += 20;
                if (rateTimer.runTime >= rateTimer.timeOut) {
                    LogUtils.i(LOG_TAG, "createTimeOutEvent(): net rate check");
                    // Every listener gets netStateAck on each expiry, before the frame counts are
                    // judged.
                    for (IntercomListener listener : listeners) {
                        listener.netStateAck();
                    }
                    // Integer division by 5. Example: 39 video frames give 7, which is below 8 and
                    // reported as a bad network, while 4 frames give 0 and are reported as stopped
                    // video.
                    int videoFrameSize = videoFrameCount / 5;
                    int audioFrameSize = audioFrameCount / 5;
                    LogUtils.i(LOG_TAG, "createTimeOutEvent(): getVideoFrameSize -> :"
                            + videoFrameCount);
                    LogUtils.i(LOG_TAG, "createTimeOutEvent(): " +
                            "videoFrameSize:" + videoFrameSize);
                    LogUtils.i(LOG_TAG, "createTimeOutEvent(): " +
                            "audioFrameSize:" + audioFrameSize);
                    if (videoFrameSize <= 0) {
                        // 画面停止 ACK
                        notifyVideoStopped();
                        videoFrameCount = 0;
                        audioFrameCount = 0;
                        rateTimer.runTime = 0;//重置时间
                        // Every outcome zeroes both counters and runTime so the next period is
                        // judged on its own; timeOut is left set, so the checks repeat.
                        return;
                    }
                    if (videoFrameSize < 8) {
                        // 网络状态坏
                        notifyNetworkBad();
                        videoFrameCount = 0;
                        audioFrameCount = 0;
                        rateTimer.runTime = 0;//重置时间
                        return;
                    }
                    //以下是判断声音丢包的情况
                    if (audioFrameSize > 0 &&
                            audioFrameSize < 25) {
                        // 网络状态坏
                        notifyNetworkBad();
                        audioFrameCount = 0;
                        videoFrameCount = 0;
                        rateTimer.runTime = 0;//重置时间
                        return;
                    }
                    videoFrameCount = 0;
                    audioFrameCount = 0;
                    rateTimer.runTime = 0;//重置时间
                }
            } else {
                //如果已经停止运行
                rateTimer.runTime = 0;
            }
        }
    }

    /**
     * 返回视频开关请求回调
     */
    public final void notifyOpenVideoAck(int cmd) {
        for (IntercomListener listener : listeners) {
            listener.openVideoAck(cmd);
        }
    }

    public final void notifyCloseVideoAck(int cmd) {
        for (IntercomListener listener : listeners) {
            listener.closeVideoAck(cmd);
        }
    }

    /**
     * Always sends command 261 (event type 3); cmd here is only a flag mapped to a reason code, 1
     * to "6", 2 to "5" and 3 to "0", and any other value leaves reason unset. Unlike
     * createNewSendEvent, it sets no channel and has no timeout handling.
     */
    public final void createReasonSendEvent(int cmd) {
        LogUtils.i(LOG_TAG, "createNewSendEvent(): "
                + "cmd type = " + 261 + ",flag = " + cmd);
        EventInfo eventInfo = new EventInfo();
        long rid = System.currentTimeMillis();
        eventInfo.cmdType = 261;
        eventInfo.isRequest = true;
        eventInfo.from = this.from;
        eventInfo.to = this.to;
        eventInfo.sn = this.sn;
        eventInfo.rid = String.valueOf(rid);
        eventInfo.cid = this.cid;
        eventInfo.eventType = cmdToEventType(261);
        eventInfo.deviceMark = this.deviceMark;
        eventInfo.deviceName = this.deviceName;
        // 根据标志设置重邀原因
        switch (cmd) {
            case 1:
                eventInfo.reason = "6";
                break;
            case 2:
                eventInfo.reason = "5";
                break;
            case 3:
                eventInfo.reason = "0";
                break;
            default:
                break;
        }
        LogUtils.i(LOG_TAG,
                "createNewSendEvent(): eventInfo.deviceName:"
                        + eventInfo.deviceName);
        if(eventInfo.deviceName == null){
            eventInfo.deviceName = to;
            deviceName = eventInfo.deviceName;
        }
        eventInfo.timeOut = 0;
        eventInfo.videoOpen = this.videoOpen;
        if (eventInfo.eventType != 0 && pendingEvents.size() < 100) {
            EventRecord rcd = new EventRecord();
            rcd.eventType = eventInfo.eventType;
            rcd.rid = rid;
            addPendingEvent(rcd);
        }

        LogUtils.i(LOG_TAG,
                "createNewSendEvent(): sendState:"
                        + CallManager.getInstance().sendState
                        + ",eventType=" + eventInfo.eventType);
        Intent intent = new Intent(context, IntercomService.class);
        intent.putExtra("eventInfo", eventInfo);
        context.startService(intent);
    }

    protected final void notifyRcvFirstVideo() {
        for (IntercomListener listener : listeners) {
            listener.rcvFirstVideo();
        }
    }

    protected final void notifyPlayFirstVideo() {
        for (IntercomListener listener : listeners) {
            listener.playFirstVideo();
        }
    }

    private void notifyNetworkBad() {
        for (IntercomListener listener : listeners) {
            listener.networkBadAck();
        }
    }

    private void notifyVideoStopped() {
        for (IntercomListener listener : listeners) {
            listener.videoStopAck();
        }
    }

    public final void notifyHouseChanged(byte[] houseId) {
        for (IntercomListener listener : listeners) {
            listener.houseChangeAck(houseId);
        }
    }

    public final void notifyReconnectAck(int cmd) {
        for (IntercomListener listener : listeners) {
            listener.reconnectAck(cmd);
        }
    }

    public final void notifyAnswerAck(int cmd) {
        for (IntercomListener listener : listeners) {
            listener.answerAck(cmd);
        }
    }

    public final void notifyOpenAck(int cmd) {
        for (IntercomListener listener : listeners) {
            listener.openAck(cmd);
        }
    }

    /**
     * 通知网络错误
     */
    public final void notifyNetworkError() {
        for (IntercomListener listener : listeners) {
            // Every listener receives the fixed code 3.
            listener.networkErr(3);
        }
    }

    public final void notifyWanLoginout() {
        for (IntercomListener listener : listeners) {
            listener.wanLoginoutAck();
        }
    }

    /**
     * Prepares the session addresses for type 256 or 257 and returns whether the call may proceed;
     * any other type returns false and changes nothing.
     */
    public final boolean initCall(int type, EventInfo eventInfo) {
        String deviceNo = null;
        boolean canInvite = true;
        LogUtils.e(LOG_TAG, "initCall(): event info = " + eventInfo);
        if (type == 256) {
            //重置
            forceReset();
            // The hex text of accountId loses its last four characters, then 0100 and ?11 are
            // appended to form the caller address.
            String tp = ByteUtils.bytesToHexString(ByteUtils.longToBytes(eventInfo.accountId));
            String account = tp.substring(0, tp.length() - 4);
            from = account + "0100" + "?11";
            // A deviceNo of 8 or more characters becomes its first eight split into two groups of
            // four, e.g. 12345678 gives 1234-5678. A shorter or empty deviceNo leaves it null and
            // the call is refused.
            if (!TextUtils.isEmpty(eventInfo.deviceNo)
                    && eventInfo.deviceNo.length() >= 8) {
                String head = eventInfo.deviceNo.substring(0, 4);
                String end = eventInfo.deviceNo.substring(4, 8);
                deviceNo = head + "-" + end;
            }
            if (TextUtils.isEmpty(deviceNo)) {
                canInvite = false;
            }
            // machineType 4 keeps server type 4; every other value becomes 1.
            int serverType = eventInfo.machineType == 4 ? 4 : 1;
            to = deviceNo + "?" + serverType;
            this.cid = eventInfo.cid;
            this.deviceMark = eventInfo.deviceMark;
            sn = eventInfo.sn;
            this.videoOpen = eventInfo.videoOpen;
            if (TextUtils.isEmpty(eventInfo.deviceName)) {
                deviceName = deviceNo;
            } else {
                deviceName = eventInfo.deviceName;
            }
            this.neighStructure = eventInfo.neighStructure;
            this.neighNo = eventInfo.neighNo;
            // Pending records from a previous call are discarded so old rids cannot match new
            // replies.
            pendingEvents.clear();
        } else if (type == 257) {
            // IntercomService is started again if it is not among the running services.
            if (!isServiceRunning(context, IntercomService.class.getName())) {
                LogUtils.i(LOG_TAG, "initCall(): restart service");
                Intent service = new Intent(context, IntercomService.class);
                context.startService(service);
            }
            // A non-zero sendState means a call is in progress: channels are reset and this call
            // is refused.
            if (sendState != 0) {
                // 忙
                forceReset();
                canInvite = false;
            } else {
                //设置本地标记
                String head = eventInfo.houseNo.substring(0, 4);
                String end = eventInfo.houseNo.substring(4, 8);
                String houseNo = head + "-" + end;
                String tp = ByteUtils
                        .bytesToHexString(ByteUtils.longToBytes(eventInfo.accountId));
                String account = tp.substring(0, tp.length() - 4);
                from = account + "0100/" + houseNo + "?11";
                if (!TextUtils.isEmpty(eventInfo.deviceNo)
                        && eventInfo.deviceNo.length() >= 8) {
                    String head1 = eventInfo.deviceNo.substring(0, 4);
                    String end1 = eventInfo.deviceNo.substring(4, 8);
                    deviceNo = head1 + "-" + end1;
                }
                if (TextUtils.isEmpty(deviceNo)) {
                    canInvite = false;
                } else {
                    int serverType = eventInfo.machineType == 4 ? 4 : 1;
                    to = deviceNo + "?" + serverType;
                    deviceMark = eventInfo.deviceMark;
                    sn = eventInfo.sn;
                    this.videoOpen = eventInfo.videoOpen;
                    // Unlike type 256, a deviceName left from an earlier call is kept; only a null
                    // name is replaced.
                    if (deviceName == null) {
                        deviceName = deviceNo;
                    }
                    pendingEvents.clear();
                }
            }
        } else {
            canInvite = false;
        }
        return canInvite;
    }

    /**
     * 单例持有者
     */
    static final class SingletonHolder {
        /**
         * Created when the holder class is first loaded, which happens only when getInstance first
         * reads it.
         */
        private static final CallManager INSTANCE = new CallManager();
    }

}
