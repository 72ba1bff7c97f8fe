package sk.dorvedor.slideshow.utils;

/**
 * Computes a result from one value.
 *
 * @param <T> type of the value
 * @param <R> type of the result
 */
@FunctionalInterface
public interface Function<T, R> {

    /**
     * Declares no checked exception, so implementations must handle their own.
     */
    R apply(T value);
}
