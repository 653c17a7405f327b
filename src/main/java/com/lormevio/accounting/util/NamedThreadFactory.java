/*
 * Creates threads for executors, numbering them in order of creation and setting each one's Linux
 * priority when it starts.
 */
package com.lormevio.accounting.util;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Worker threads named "jz-worker-N", each running at the given android.os.Process priority.
 */
public class NamedThreadFactory implements ThreadFactory {

    /**
     * Starts at 0, so the first thread is jz-worker-1.
     */
    private final AtomicInteger count = new AtomicInteger();
    private final int threadPriority;

    public NamedThreadFactory(int threadPriority) {
        this.threadPriority = threadPriority;
    }

    @Override
    public Thread newThread(final Runnable runnable) {
        return new Thread(new Runnable() {
            @Override
            public void run() {
                // Process.setThreadPriority affects the calling thread, so it must run inside the
                // new thread, before the task.
                Process.setThreadPriority(threadPriority);
                runnable.run();
            }
        }, "jz-worker-" + count.incrementAndGet());
    }
}
