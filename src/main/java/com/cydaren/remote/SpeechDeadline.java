/*
 * Keeps at most one pending delayed callback on an injected scheduler: arming replaces any earlier
 * task, and a task that runs after being replaced or cancelled does nothing.
 */
package com.cydaren.remote;

public final class SpeechDeadline {
    private final Scheduler scheduler;
    private Runnable pending;

    public interface Scheduler {
        void post(Runnable task, long delayMs);

        void remove(Runnable task);
    }

    public SpeechDeadline(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void cancel() {
        // The field is cleared before removal, so a task the scheduler has already started sees
        // itself as stale and returns early.
        Runnable task = pending;
        pending = null;
        if (task != null) {
            scheduler.remove(task);
        }
    }

    public void arm(long delayMs, Runnable expired) {
        cancel();
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // Only the most recently armed task may fire.
                if (pending != this) {
                    return;
                }
                pending = null;
                expired.run();
            }
        };
        pending = task;
        scheduler.post(task, delayMs);
    }
}
