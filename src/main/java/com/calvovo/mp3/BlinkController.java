package com.calvovo.mp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval while running. The owner posts task after interval and sets
 * running; stop() ends the loop.
 */
final class BlinkController {
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    long interval = 500L;
    final Runnable task;

    BlinkController(final Runnable action) {
        this.task = new Runnable() {
            @Override
            public void run() {
                // Re-checked on each run so that stop() also ends a run already taken from the
                // queue; once running is false, nothing is posted again.
                if (running) {
                    action.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
