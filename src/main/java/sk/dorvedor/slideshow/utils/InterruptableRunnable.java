package sk.dorvedor.slideshow.utils;

/**
 * Task run on an item thread; it may be ended early by an interruption of that thread.
 */
@FunctionalInterface
public interface InterruptableRunnable {

    /**
     * Only InterruptedException is declared, so other checked exceptions must be caught in the
     * task.
     */
    void run() throws InterruptedException;
}
