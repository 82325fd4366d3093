/*
 * The door station's end of the TUTK stand-in link. Whoever plays the station (a test, the start
 * command) puts it online under its UID, reads the IOCtrl frames the app sends and sends the answers.
 */
package com.tutk.IOTC;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class Station {
    static final Map<String, Station> online = new ConcurrentHashMap<String, Station>();

    public final String uid;
    /** how the link reaches the station: 0 P2P, 1 relay, 2 LAN */
    public byte mode = 2;
    public byte remoteNatType = 1;
    public byte localNatType = 1;
    final BlockingQueue<Frame> toApp = new LinkedBlockingQueue<Frame>();
    private final BlockingQueue<Frame> fromApp = new LinkedBlockingQueue<Frame>();

    private Station(String uid) {
        this.uid = uid;
    }

    public static Station online(String uid) {
        Station station = new Station(uid);
        online.put(uid, station);
        return station;
    }

    public void offline() {
        online.remove(uid);
    }

    /** the next IOCtrl frame the app sent, or null after timeoutMs */
    public Frame receive(long timeoutMs) throws InterruptedException {
        return fromApp.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    public void send(int type, byte[] data) {
        toApp.add(new Frame(type, data));
    }

    void received(int type, byte[] data) {
        fromApp.add(new Frame(type, data));
    }

    public static final class Frame {
        public final int type;
        public final byte[] data;

        Frame(int type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }
}
