/*
 * Shared executor with one core thread, one maximum thread and an unbounded queue, so submitted
 * tasks run one at a time in submission order on threads from NamedThreadFactory.
 */
package com.mitara.mover.transfer2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class TaskExecutor {
    public static final NamedThreadFactory threadFactory = new NamedThreadFactory();
    public static ExecutorService executor = new ThreadPoolExecutor(1, 1,
            60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(),
            threadFactory);
}
