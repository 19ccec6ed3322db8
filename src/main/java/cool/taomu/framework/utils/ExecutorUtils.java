/*
 * Holds one process-wide cached thread pool; exec hands tasks to it, and after shutdown the pool
 * rejects new tasks.
 */
package cool.taomu.framework.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 共用的线程池
 */
public class ExecutorUtils {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();

    public static void exec(final Runnable task) {
        POOL.execute(task);
    }

    public static void shutdown() {
        POOL.shutdown();
    }
}
