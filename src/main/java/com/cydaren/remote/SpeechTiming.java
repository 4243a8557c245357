/*
 * Drives a speech session's deadlines through phases over one SpeechDeadline: start arms the
 * timeout callback, ready swaps it for a 120-second limit, and finish re-arms the timeout for 15
 * seconds, each arm replacing the last.
 */
package com.cydaren.remote;

public final class SpeechTiming {
    private final SpeechDeadline deadline;
    private Runnable timeout;
    private Runnable limit;
    // 0 = idle, 1 = started, 2 = ready, 3 = finishing
    private int phase;

    public SpeechTiming(SpeechDeadline.Scheduler scheduler) {
        deadline = new SpeechDeadline(scheduler);
    }

    public void start(Runnable timeout, Runnable limit) {
        start(timeout, limit, 10_000);
    }

    public void start(Runnable timeout, Runnable limit, long startMs) {
        cancel();
        this.timeout = timeout;
        this.limit = limit;
        phase = 1;
        deadline.arm(startMs, timeout);
    }

    public boolean ready() {
        if (phase != 1) {
            return false;
        }
        phase = 2;
        deadline.arm(120_000, limit);
        return true;
    }

    public boolean finish() {
        // Finishing is allowed from started or ready, so ready may be skipped; a repeated finish
        // returns false and keeps the running deadline.
        if (phase != 1 && phase != 2) {
            return false;
        }
        phase = 3;
        deadline.arm(15_000, timeout);
        return true;
    }

    public void cancel() {
        phase = 0;
        deadline.cancel();
        timeout = null;
        limit = null;
    }
}
