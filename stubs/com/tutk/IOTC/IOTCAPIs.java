/*
 * Stand-in for TUTK's IOTC P2P API: sessions are kept in memory and a session connects to a Station
 * that is online under the UID asked for.
 */
package com.tutk.IOTC;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IOTCAPIs {
    public static final int IOTC_ER_NoERROR = 0;
    public static final int IOTC_ER_NOT_INITIALIZED = -12;
    public static final int IOTC_ER_INVALID_SID = -14;
    public static final int IOTC_ER_DEVICE_NOT_LISTENING = -24;

    static final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
    private static boolean initialized;
    private static int lastSessionId;

    static final class Session {
        Station station;
        int lastChannel;
    }

    public static int IOTC_Initialize2(int udpPort) {
        initialized = true;
        return IOTC_ER_NoERROR;
    }

    public static int IOTC_DeInitialize() {
        initialized = false;
        sessions.clear();
        return IOTC_ER_NoERROR;
    }

    public static void IOTC_Get_Version(int[] version) {
        version[0] = 0x01000000;
    }

    public static synchronized int IOTC_Get_SessionID() {
        if (!initialized) {
            return IOTC_ER_NOT_INITIALIZED;
        }
        sessions.put(++lastSessionId, new Session());
        return lastSessionId;
    }

    public static int IOTC_Connect_ByUID_Parallel(String uid, int sessionId) {
        Session session = sessions.get(sessionId);
        if (session == null) {
            return IOTC_ER_INVALID_SID;
        }
        // Looks up an in-memory station instead of connecting over the network as the TUTK library
        // does, so it never blocks.
        session.station = Station.online.get(uid);
        return session.station == null ? IOTC_ER_DEVICE_NOT_LISTENING : sessionId;
    }

    public static int IOTC_Connect_Stop_BySID(int sessionId) {
        // Does nothing in this stub; in the TUTK library it aborts a connect still in progress.
        return IOTC_ER_NoERROR;
    }

    public static int IOTC_Session_Close(int sessionId) {
        return sessions.remove(sessionId) == null ? IOTC_ER_INVALID_SID : IOTC_ER_NoERROR;
    }

    public static synchronized int IOTC_Session_Get_Free_Channel(int sessionId) {
        Session session = sessions.get(sessionId);
        return session == null ? IOTC_ER_INVALID_SID : ++session.lastChannel;
    }

    public static int IOTC_Session_Check(int sessionId, St_SInfo info) {
        Station station = station(sessionId);
        if (station == null) {
            return IOTC_ER_INVALID_SID;
        }
        info.Mode = station.mode;
        return IOTC_ER_NoERROR;
    }

    public static int IOTC_Session_Check_Ex(int sessionId, St_SInfoEx info) {
        Station station = station(sessionId);
        if (station == null) {
            return IOTC_ER_INVALID_SID;
        }
        info.Mode = station.mode;
        info.RemoteNatType = station.remoteNatType;
        info.LocalNatType = station.localNatType;
        return IOTC_ER_NoERROR;
    }

    static Station station(int sessionId) {
        Session session = sessions.get(sessionId);
        return session == null ? null : session.station;
    }
}
