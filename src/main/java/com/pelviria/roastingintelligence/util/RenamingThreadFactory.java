package com.pelviria.roastingintelligence.util;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon threads named after the given name ("BlockingSync", then "BlockingSync-2", ...), so
 * executors that are never shut down do not keep the program alive.
 */
public class RenamingThreadFactory implements ThreadFactory {

    private final ThreadFactory delegate = Executors.defaultThreadFactory();
    private final AtomicInteger count = new AtomicInteger();
    private final String name;

    public RenamingThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = delegate.newThread(runnable);
        int number = count.incrementAndGet();
        thread.setName(number == 1 ? name : name + "-" + number);
        thread.setDaemon(true);
        return thread;
    }
}
