package com.drametix.api.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the SDK's background work. A cached pool: tasks that feed each other (a pipe's writer and
 * its reader) run at the same time.
 */
public class InternalExecutor {
    /**
     * There is no upper bound on threads, and idle threads end after 60 seconds.
     */
    private static final ExecutorService mExecutor = Executors.newCachedThreadPool();

    public static void execute(Runnable runnable) {
        mExecutor.execute(runnable);
    }
}
