/*
 * Supplies a shared thread pool for SDK background work. It is held through a SoftReference, so
 * the garbage collector may reclaim an unreferenced instance, after which getInstance builds a new
 * one.
 */
package com.obvonia.sdk.code;

import java.lang.ref.SoftReference;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {
    public static SoftReference<TaskExecutor> instanceRef = null;
    public ScheduledThreadPoolExecutor executor;
    public ThreadPoolExecutor.DiscardPolicy discardPolicy = new ThreadPoolExecutor.DiscardPolicy();

    public static synchronized TaskExecutor getInstance() {
        TaskExecutor instance = null == instanceRef ? null : instanceRef.get();
        if (null == instance) {
            instance = new TaskExecutor();
            instanceRef = new SoftReference<>(instance);
        }

        return instance;
    }

    public TaskExecutor() {
        // Five core threads. ScheduledThreadPoolExecutor uses an unbounded queue, so extra tasks
        // wait in it rather than adding threads.
        this.executor = new ScheduledThreadPoolExecutor(5);
        // The keep-alive time must be positive before allowCoreThreadTimeOut(true), which
        // otherwise throws IllegalArgumentException. With both set, idle threads end after 30 s.
        executor.setKeepAliveTime(30, TimeUnit.SECONDS);
        executor.allowCoreThreadTimeOut(true);
        executor.setMaximumPoolSize(30);
        executor.setRejectedExecutionHandler(new RejectedExecutionHandler() {

            @Override
            public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
                // A rejected task is logged and then dropped without running.
                Logger.logError("Executor Rejected");
                discardPolicy.rejectedExecution(r, executor);
            }
        });
    }

}
