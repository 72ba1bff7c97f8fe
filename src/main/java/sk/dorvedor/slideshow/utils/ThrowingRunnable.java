package sk.dorvedor.slideshow.utils;

/**
 * Action that may fail with any exception; the caller handles it.
 */
@FunctionalInterface
public interface ThrowingRunnable {

    void run() throws Exception;
}
