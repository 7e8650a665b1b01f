/*
 * Drives a self-re-posting Handler tick: each run calls the task and then schedules itself again,
 * so removeCallbacks in stop ends the whole chain.
 */
package com.ixlerel.dev21822.app872507;

import android.os.Handler;

/**
 * Runs a task on the main thread every half second between start and stop, for example to blink
 * the current time while paused. Calling start again restarts the cycle rather than adding one.
 */
public class BlinkScheduler {
    private static final long PERIOD_MILLIS = 500L;
    private final Handler handler = new Handler();
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    public BlinkScheduler(Runnable task) {
        this.task = task;
    }

    public void start() {
        handler.removeCallbacks(tick);
        // The first run comes one full period after start, not at once.
        handler.postDelayed(tick, PERIOD_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
