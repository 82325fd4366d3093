/*
 * Reports the traffic received by a UID in kilobytes, through a singleton whose public rxTotal and
 * lastTime fields callers use to keep earlier readings.
 */
package com.telvozo.cloud.intercom.engine;

import android.net.TrafficStats;

public class TrafficMonitor {
    private static final String TAG = TrafficMonitor.class.getSimpleName();

    public long rxTotal = 0;
    public long lastTime = 0;

    private TrafficMonitor() {
    }

    public static long getRxKbytes(int id) {
       // Integer division truncates, e.g. 5000 bytes gives 4, and UNSUPPORTED maps to 0; the
       // counter is read twice, so the two reads can differ.
       return TrafficStats.getUidRxBytes(id) == TrafficStats.UNSUPPORTED?0:TrafficStats.getUidRxBytes(id)/1024;
    }

    private static final class SingletonHolder {
        private static final TrafficMonitor INSTANCE = new TrafficMonitor();
    }

    public static synchronized TrafficMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
