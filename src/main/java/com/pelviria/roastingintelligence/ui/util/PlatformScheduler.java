/*
 * Waits out a delay on one background thread, then hands the task to the FX application thread
 * with Platform.runLater.
 */
package com.pelviria.roastingintelligence.ui.util;

import com.pelviria.roastingintelligence.util.RenamingThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Runs tasks on the FX application thread after a delay.
 */
public final class PlatformScheduler {
    private static final ScheduledExecutorService EXECUTOR = Executors.newSingleThreadScheduledExecutor(new RenamingThreadFactory("PlatformScheduler"));

    private PlatformScheduler() {
    }

    public static ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        // Cancelling the returned future stops the task only while the delay is running; once
        // runLater has queued it, it still runs.
        return EXECUTOR.schedule(() -> Platform.runLater(task), delay, unit);
    }

    public static void shutdown() {
        EXECUTOR.shutdown();
    }
}
