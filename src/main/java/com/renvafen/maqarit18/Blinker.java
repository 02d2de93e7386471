package com.renvafen.maqarit18;

import android.os.Handler;

/**
 * Runs a runnable over and over at a fixed interval. The owner posts runnable and sets running to
 * start, and removes it and clears running to stop.
 */
public class Blinker {
    final Handler handler = new Handler();
    final long interval = 500L;
    boolean running;
    final Runnable runnable;

    public Blinker(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public void run() {
                blink.run();
                // Checked after the step, so a stop made by the step itself posts nothing more.
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
