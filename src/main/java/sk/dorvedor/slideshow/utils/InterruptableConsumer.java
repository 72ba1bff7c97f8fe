package sk.dorvedor.slideshow.utils;

/**
 * Action taking one value that may be ended early by an interruption of the running thread.
 *
 * @param <T> type of the value
 */
@FunctionalInterface
public interface InterruptableConsumer<T> {

    /**
     * Only InterruptedException is declared, so other checked exceptions must be handled inside
     * the action.
     */
    void run(T value) throws InterruptedException;
}
