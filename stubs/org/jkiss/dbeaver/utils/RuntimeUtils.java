// Stand-in for the host's runtime helpers.
package org.jkiss.dbeaver.utils;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class RuntimeUtils {
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> {
        Thread thread = new Thread(task, "Debounce");
        thread.setDaemon(true);
        return thread;
    });

    private RuntimeUtils() {
    }

    public static boolean isMacOS() {
        return System.getProperty("os.name").toLowerCase().contains("mac");
    }

    /**
     * Returns a runnable that runs the task once, after calls have stopped for the given delay.
     */
    public static Runnable debounce(Runnable task, Duration delay) {
        ScheduledFuture<?>[] pending = new ScheduledFuture<?>[1];
        return () -> {
            synchronized (pending) {
                if (pending[0] != null) {
                    pending[0].cancel(false);
                }
                pending[0] = scheduler.schedule(task, delay.toMillis(), TimeUnit.MILLISECONDS);
            }
        };
    }
}
