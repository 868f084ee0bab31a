/*
 * Runs tasks on one shared cached thread pool, which reuses idle threads and creates new ones as
 * needed, so tasks may run in parallel.
 */
package com.my.mcsocial;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class MCSThreadUtil {
    private static final ExecutorService mBackground = Executors.newCachedThreadPool();

    static void invokeInBackground(Runnable runnable) {
        mBackground.execute(runnable);
    }
}
