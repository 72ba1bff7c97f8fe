package sk.dorvedor.slideshow.utils;

/**
 * Thread whose waits can be cut short without {@link Thread#interrupt()}, so an interruption
 * never hits I/O in progress: a request is only noticed in {@link #sleepWait(long)} and
 * {@link #checkInterrupt()}. A real interrupt is used only to stop the thread.
 */
public class InterruptableThread extends Thread {

    private final Object sleepLock = new Object();
    /**
     * Guarded by sleepLock, like sleeping.
     */
    private boolean interruptRequested;
    private boolean sleeping;
    /**
     * Volatile because setShouldStop writes it before taking sleepLock.
     */
    private volatile boolean shouldStop;

    public InterruptableThread(final Runnable runnable, final String name) {
        super(runnable, name);
    }

    /**
     * Throws if an interruption was requested (the request is consumed) or the thread should stop.
     */
    public void checkInterrupt() throws InterruptedException {
        synchronized (sleepLock) {
            throwIfInterrupted();
        }
    }

    private void throwIfInterrupted() throws InterruptedException {
        if (shouldStop || interruptRequested) {
            // The request is consumed even when stopping, so it never fires twice.
            interruptRequested = false;
            throw new InterruptedException();
        }
    }

    /**
     * Sleeps for the given time unless an interruption is requested meanwhile.
     *
     * @param ms milliseconds to sleep; zero or less only checks for an interruption
     */
    public void sleepWait(final long ms) throws InterruptedException {
        // Measured on nanoTime, so changes of the wall clock do not shorten or lengthen the sleep.
        final long end = System.nanoTime() / 1000000L + ms;
        synchronized (sleepLock) {
            sleeping = true;
            try {
                while (true) {
                    throwIfInterrupted();
                    final long left = end - System.nanoTime() / 1000000L;
                    // Checked before waiting because wait(0) would block until notified.
                    if (left <= 0) {
                        return;
                    }
                    // Wakes early on notifyAll or spuriously. The loop then checks again and waits
                    // only the remainder.
                    sleepLock.wait(left);
                }
            } finally {
                sleeping = false;
            }
        }
    }

    /**
     * Requests an interruption; a sleeping thread wakes at once, a busy one at its next check.
     */
    public void interruptEventually() {
        synchronized (sleepLock) {
            interruptRequested = true;
            sleepLock.notifyAll();
        }
    }

    /**
     * Requests an interruption only if the condition holds now.
     */
    public void interruptEventually(final Predicate condition) {
        // The condition is tested outside sleepLock, so it may change before the request is set.
        if (condition.test()) {
            interruptEventually();
        }
    }

    /**
     * Interrupts only a thread that is sleeping right now; otherwise nothing is remembered.
     */
    public void interruptIfAllowed() {
        synchronized (sleepLock) {
            // A busy thread is left alone, so an interruption never reaches it in the middle of
            // I/O.
            if (sleeping) {
                interruptRequested = true;
                sleepLock.notifyAll();
            }
        }
    }

    /**
     * Makes every further wait or check throw, so the thread's loop can end.
     */
    public void setShouldStop() {
        shouldStop = true;
        synchronized (sleepLock) {
            sleepLock.notifyAll();
        }
    }
}
