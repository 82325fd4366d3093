/*
 * Provides one process-wide blocking queue of DataPacket objects; the holder class creates the
 * instance on the first getInstance call. Threads share the public packetQueue field, whose take
 * waits until a packet arrives.
 */
package com.telvozo.cloud.intercom.engine;

import com.telvozo.cloud.intercom.entity.DataPacket;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * <p>描述：单例模式的报文队列，用于保存包含完整报文的LinkedBlockingQueue。</p>
 */
public final class PacketQueue {


    // 保存报文，采用堵塞队列。
    public LinkedBlockingQueue<DataPacket> packetQueue = new LinkedBlockingQueue<>();

    private PacketQueue() {

    }

    // 单例模式
    public synchronized static PacketQueue getInstance() {
        return InstanceHolder.instance;
    }

    static final class InstanceHolder {
        private static final PacketQueue instance = new PacketQueue();
    }
}
