/*
 * Calls the given toggle on the main thread once per INTERVAL, from start() until stop(), by
 * having one Runnable post itself again after each run.
 */
package com.mivorio.dev594165.app804798;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a toggle about every half second on the main thread while started.
 */
public class Blinker
{
    static final long INTERVAL = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;
    private boolean running;

    /**
     * The tick reposts itself only while running is set, so once stop() clears the flag the chain
     * ends even if a tick was already queued.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public final void run() {
            if (Blinker.this.running) {
                Blinker.this.toggle.run();
                Blinker.this.handler.postDelayed(this, INTERVAL);
            }
        }
    };

    public Blinker(final Runnable toggle) {
        this.toggle = toggle;
    }

    public void start() {
        if (!this.running) {
            this.running = true;
            // The first toggle comes one INTERVAL after start(), not at once. A second start()
            // while running is ignored, so two tick chains never run side by side.
            this.handler.postDelayed(this.tick, INTERVAL);
        }
    }

    public void stop() {
        this.running = false;
        this.handler.removeCallbacks(this.tick);
    }
}
