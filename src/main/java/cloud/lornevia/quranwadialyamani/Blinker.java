package cloud.lornevia.quranwadialyamani;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every 500 ms on the main thread, between {@link #start()} and {@link #stop()}.
 */
public class Blinker {

    /**
     * The first run comes one interval after start, and each run queues the next, so the task
     * repeats at this spacing.
     */
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Re-posting itself keeps the chain going; only stop, by removing the pending tick,
            // ends it.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(final Runnable task) {
        this.task = task;
    }

    /** Starts blinking; does nothing while already blinking. */
    public void start() {
        // The flag keeps a second start from posting a second tick chain, which would double the
        // rate.
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
