/*
 * Gives the picker one shared pool of three threads; tasks submitted while all three are busy wait
 * in the pool's queue for a free thread.
 */
package org.syvarel.hybridx.views.picker.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the picker's media scans and image decoding off the main thread.
 */
public class TaskExecutor {

    private static final TaskExecutor INSTANCE = new TaskExecutor();

    private final ExecutorService executor = Executors.newFixedThreadPool(3);

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }
}
