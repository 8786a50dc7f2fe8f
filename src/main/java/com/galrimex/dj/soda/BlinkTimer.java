/*
 * Runs the task every 500 ms on the main looper. start posts tick, and each tick runs the task and
 * then posts itself again, so the first run comes one interval after start; stop removes the
 * pending tick.
 */
package com.galrimex.dj.soda;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a fixed interval, from start() until stop().
 */
class BlinkTimer
{
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable()
    {
        @Override
        public void run()
        {
            // The task runs before the next tick is posted, so a slow task pushes every later tick
            // back.
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    BlinkTimer(Runnable task)
    {
        this.task = task;
    }

    /**
     * Restarts the interval if the timer already runs.
     */
    void start()
    {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    void stop()
    {
        handler.removeCallbacks(tick);
    }
}
