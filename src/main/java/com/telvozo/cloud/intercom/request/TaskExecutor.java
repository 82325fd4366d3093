/*
 * Runs background tasks on one static thread pool shared by the whole process; execute is static,
 * so the singleton instance holds no state.
 */
package com.telvozo.cloud.intercom.request;

import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 任务线程池
 */
public final class TaskExecutor {

    private TaskExecutor() {
        // nothing to do
    }

    public synchronized static TaskExecutor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    static final class SingletonHolder {
        private static final TaskExecutor INSTANCE = new TaskExecutor();
    }

    static ArrayBlockingQueue<Runnable> workQueue = new ArrayBlockingQueue<>(20);
    /**
     * The first 10 tasks each get a thread, later ones wait in the 20-slot queue, and only a full
     * queue starts extra threads, up to 50, which idle out after 15 s; with 50 busy threads and 20
     * queued tasks, the oldest queued task is dropped for the new one.
     */
    static AbstractExecutorService executor = new ThreadPoolExecutor(
            10, 50, 15, TimeUnit.SECONDS,
            workQueue, new ThreadPoolExecutor.DiscardOldestPolicy());

    static public void execute(Runnable runnable) {
        // Null tasks are ignored, and submission errors are only printed.
        if (runnable != null) {
            try {
                executor.execute(runnable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
