package sk.dorvedor.slideshow.utils;

/**
 * Declares no methods, so it carries no contract for implementers.
 */
public interface ThrowingRunnable {
}
