package com.dradania.casiolib.util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs its task at most once, whichever of several callers (timeout, callback) comes first.
 * After cancel() no later run() runs the task.
 */
public abstract class OneTimeRunnable implements Runnable {

    private final AtomicBoolean mDone = new AtomicBoolean(false);

    @Override
    public final void run() {
        if (mDone.compareAndSet(false, true)) {
            runTask();
        }
    }

    /**
     * Stops any later run.
     */
    public void cancel() {
        mDone.set(true);
    }

    public abstract void runTask();
}
