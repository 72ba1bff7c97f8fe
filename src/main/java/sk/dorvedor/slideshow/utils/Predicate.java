package sk.dorvedor.slideshow.utils;

/**
 * Condition evaluated on demand; the implementation holds whatever it needs to test.
 */
@FunctionalInterface
public interface Predicate {

    /**
     * InterruptableThread tests it without holding its lock, at the moment of the request.
     */
    boolean test();
}
