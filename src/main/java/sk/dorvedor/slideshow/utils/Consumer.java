package sk.dorvedor.slideshow.utils;

/**
 * Action taking one value, for example a listener receiving an error or completion code.
 *
 * @param <T> type of the value
 */
@FunctionalInterface
public interface Consumer<T> {

    /**
     * No checked exception is declared, so implementations handle their own.
     */
    void accept(T value);
}
