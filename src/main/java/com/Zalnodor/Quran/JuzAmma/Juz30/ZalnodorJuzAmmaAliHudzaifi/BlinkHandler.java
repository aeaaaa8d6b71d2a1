package com.Zalnodor.Quran.JuzAmma.Juz30.ZalnodorJuzAmmaAliHudzaifi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every interval until stopped; the activity uses it to blink the current time
 * while paused.
 */
final class BlinkHandler {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    final Runnable runnable;
    boolean running;

    BlinkHandler(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        handler.removeCallbacks(runnable);
        running = false;
    }
}
