package sk.dorvedor.slideshow;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * Keeps the main looper running, as on a device, while a test waits: requests that the app hands
 * to the UI thread (runOnUiThread) then complete. Robolectric runs the test on the main thread.
 */
public final class UiLoop {

    private UiLoop() {
    }

    /**
     * Runs the call on a thread of its own (as a client of the web server would) while the main
     * looper runs.
     */
    public static <T> T call(final Callable<T> call) throws Exception {
        final FutureTask<T> task = new FutureTask<>(call);
        new Thread(task, "TestClient").start();
        // Waits for at most 30 s. On timeout an AssertionError is thrown and the client thread is
        // left running.
        until(task::isDone, 30_000);
        // An exception thrown by the call comes back wrapped in an ExecutionException.
        return task.get();
    }

    /**
     * Runs the main looper, its clock following real time, until the condition holds.
     *
     * @throws AssertionError when it does not hold within the time
     */
    public static void until(final BooleanSupplier condition, final long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The deadline is checked only after the condition fails, so a condition that already
            // holds returns at once, even with 0 ms.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met within " + millis + " ms");
            }
            // Sleeps and then advances the looper by the same 20 ms, so the looper's clock keeps
            // pace with real time.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
