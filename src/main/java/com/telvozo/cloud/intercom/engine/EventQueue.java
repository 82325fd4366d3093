/*
 * Process-wide FIFO of DataPackets, created lazily through the nested holder class, so getInstance
 * always returns the same queue.
 */
package com.telvozo.cloud.intercom.engine;

import com.telvozo.cloud.intercom.entity.DataPacket;

import java.util.concurrent.LinkedBlockingQueue;

final public class EventQueue {

    public LinkedBlockingQueue<DataPacket> events = new LinkedBlockingQueue();

    private EventQueue() {

    }

    public static synchronized EventQueue getInstance() {
        return InstanceHolder.INSTANCE;
    }

    static final class InstanceHolder {
        private static final EventQueue INSTANCE = new EventQueue();
    }


    /**
     * Non-blocking: returns null right away when events is empty.
     */
    public final DataPacket pollEvent() {
        return events.poll();
    }



}
