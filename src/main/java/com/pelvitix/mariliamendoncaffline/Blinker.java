package com.pelvitix.mariliamendoncaffline;

import android.os.Handler;
import android.os.Looper;

// Runs a Runnable on the main thread at a steady beat from start() until stop()
public class Blinker
{
    /**
     * The beat runs once per interval, and the first action runs one interval after start(), not
     * at once.
     */
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final Runnable beat = new Runnable() {
        @Override
        public void run()
        {
            action.run();
            // The next beat is posted only after the action returns, so the gap runs from the end
            // of one run to the start of the next. An action that throws ends the beat.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable action)
    {
        this.action = action;
    }

    // A second start() restarts the beat rather than adding another one.
    public void start()
    {
        // A second start() removes the pending beat first; without that, two beats would run side
        // by side.
        handler.removeCallbacks(beat);
        handler.postDelayed(beat, INTERVAL_MS);
    }

    public void stop()
    {
        handler.removeCallbacks(beat);
    }
}
