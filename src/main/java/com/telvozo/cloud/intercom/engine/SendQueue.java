/*
 * Holds one process-wide, unbounded LinkedBlockingQueue of DeviceCode, so code on different
 * threads can put and take items through the same instance.
 */
package com.telvozo.cloud.intercom.engine;

import com.telvozo.cloud.intercom.entity.DeviceCode;

import java.util.concurrent.LinkedBlockingQueue;

public final class SendQueue {
    public LinkedBlockingQueue<DeviceCode> queue = new LinkedBlockingQueue<DeviceCode>();

    private SendQueue() {
    }

    private static final class SingletonHolder {
        /**
         * Created when getInstance first touches the holder class; JVM class initialization runs
         * it exactly once.
         */
        private static final SendQueue INSTANCE = new SendQueue();
    }

    public static synchronized SendQueue getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
