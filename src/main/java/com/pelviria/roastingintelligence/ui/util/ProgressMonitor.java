package com.pelviria.roastingintelligence.ui.util;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import javafx.stage.Stage;

/**
 * A progress task that waits for a future; it fails with the future's own cause.
 */
public abstract class ProgressMonitor<T> extends ProgressTask<T> {
    private final CompletableFuture<T> future;

    public ProgressMonitor(Stage owner, CompletableFuture<T> future) {
        super(owner);
        this.future = future;
    }

    @Override
    protected T call() throws Exception {
        try {
            return future.get();
        } catch (ExecutionException ex) {
            if (ex.getCause() instanceof Exception) {
                throw (Exception) ex.getCause();
            }
            throw ex;
        }
    }
}
