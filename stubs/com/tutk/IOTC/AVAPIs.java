/*
 * Stand-in for TUTK's AV API over the IOTC stand-in: IOCtrl frames go to and come from the Station of
 * the session; there are no media frames.
 */
package com.tutk.IOTC;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

public class AVAPIs {
    public static final int AV_ER_INVALID_SID = -20010;
    public static final int AV_ER_TIMEOUT = -20011;
    public static final int AV_ER_DATA_NOREADY = -20012;
    public static final int AV_ER_INCOMPLETE_FRAME = -20013;
    public static final int AV_ER_LOSED_THIS_FRAME = -20014;
    public static final int AV_ER_SESSION_CLOSE_BY_REMOTE = -20015;
    public static final int AV_ER_REMOTE_TIMEOUT_DISCONNECT = -20016;

    private static final Map<Integer, Integer> channels = new ConcurrentHashMap<Integer, Integer>();
    private static int lastIndex = -1;

    public static int avInitialize(int maxChannels) {
        return 0;
    }

    public static int avDeInitialize() {
        channels.clear();
        return 0;
    }

    public static int avClientStart2(int sessionId, String account, String password, int timeoutSec,
                                     int[] servType, int channel, int[] resend) {
        // Account, password, timeout and channel are ignored in this stub; the TUTK library
        // authenticates the client and can fail or time out here.
        return open(sessionId);
    }

    public static int avServStart3(int sessionId, String account, String password, int timeoutSec,
                                   int servType, int channel, int[] resend) {
        return open(sessionId);
    }

    private static synchronized int open(int sessionId) {
        if (IOTCAPIs.station(sessionId) == null) {
            return AV_ER_INVALID_SID;
        }
        channels.put(++lastIndex, sessionId);
        return lastIndex;
    }

    /**
     * Has no effect in this stub, while the TUTK library uses it to end a blocking avRecvIOCtrl.
     */
    public static int avSendIOCtrlExit(int avIndex) {
        return 0;
    }

    public static void avClientStop(int avIndex) {
        channels.remove(avIndex);
    }

    public static void avServStop(int avIndex) {
        channels.remove(avIndex);
    }

    public static int avRecvIOCtrl(int avIndex, int[] ioType, byte[] buf, int maxSize, int timeoutMs) {
        Station station = station(avIndex);
        try {
            if (station == null) {
                Thread.sleep(timeoutMs);
                return AV_ER_INVALID_SID;
            }
            Station.Frame frame = station.toApp.poll(timeoutMs, TimeUnit.MILLISECONDS);
            if (frame == null) {
                return AV_ER_TIMEOUT;
            }
            int length = Math.min(frame.data.length, maxSize);
            System.arraycopy(frame.data, 0, buf, 0, length);
            ioType[0] = frame.type;
            return length;
        } catch (InterruptedException e) {
            return AV_ER_TIMEOUT;
        }
    }

    public static int avSendIOCtrl(int avIndex, int ioType, byte[] buf, int size) {
        Station station = station(avIndex);
        if (station == null) {
            return AV_ER_INVALID_SID;
        }
        byte[] data = new byte[size];
        System.arraycopy(buf, 0, data, 0, size);
        station.received(ioType, data);
        return 0;
    }

    public static int avRecvFrameData2(int avIndex, byte[] buf, int size, int[] outBufSize, int[] outFrameSize,
                                       byte[] frameInfo, int frameInfoSize, int[] outFrameInfoSize, int[] frameNo) {
        // No video frame ever arrives in this stub, unlike the TUTK library, which fills buf with
        // received frames.
        return station(avIndex) == null ? AV_ER_INVALID_SID : AV_ER_DATA_NOREADY;
    }

    public static int avSendAudioData(int avIndex, byte[] data, int size, byte[] frameInfo, int frameInfoSize) {
        return station(avIndex) == null ? AV_ER_INVALID_SID : 0;
    }

    public static int avCheckAudioBuf(int avIndex) {
        return station(avIndex) == null ? AV_ER_INVALID_SID : 0;
    }

    public static int avRecvAudioData(int avIndex, byte[] buf, int size, byte[] frameInfo, int frameInfoSize,
                                      int[] frameNo) {
        return station(avIndex) == null ? AV_ER_INVALID_SID : AV_ER_DATA_NOREADY;
    }

    private static Station station(int avIndex) {
        Integer sessionId = channels.get(avIndex);
        return sessionId == null ? null : IOTCAPIs.station(sessionId);
    }
}
