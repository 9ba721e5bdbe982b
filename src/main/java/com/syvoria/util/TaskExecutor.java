package com.syvoria.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {

    /**
     * volatile is required for the double-checked locking in getInstance, so other threads see a
     * fully built instance.
     */
    private volatile static TaskExecutor instance = null;
    private ExecutorService service = null;

    private TaskExecutor() {
        service = Executors.newCachedThreadPool();
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }

        return instance;
    }

    /**
     * A pool closed by shutdown() is replaced here, so tasks passed to execute still run
     * afterwards. Synchronized with shutdown, so no task meets a pool closing under it.
     */
    public static synchronized void execute(Runnable runnable) {

        final TaskExecutor executor = getInstance();

        if (executor.service.isShutdown() || executor.service.isTerminated()) {
            executor.service = Executors.newCachedThreadPool();
        }

        executor.service.execute(runnable);
    }

    /**
     * The callback runs on a pool thread, not on the caller's thread, through execute, so after
     * shutdown too. A null callback is ignored.
     */
    public void reportProgress(final int current, final int max, final ProgressCallback callback) {
        execute(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onProgress(current, max);
                }
            }
        });
    }

    public void shutdown() {
        synchronized (TaskExecutor.class) {
            service.shutdown();
        }
    }

    public interface ProgressCallback {
        void onProgress(int progress, int max);
    }
}
