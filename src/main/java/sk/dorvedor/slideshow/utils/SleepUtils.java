package sk.dorvedor.slideshow.utils;

/**
 * {@link Thread#sleep(long)} with shorter notation.
 *
 * Version without throwing an exception.
 */
public class SleepUtils {
    /**
     * Makes the thread sleep for <code>millis</code> milliseconds, ignores {@link InterruptedException}.
     *
     * @param millis time to sleep
     */
    public static void sleep(long millis) {
        try {
            // The interrupt is swallowed and the flag is not restored, so callers cannot detect
            // the interruption.
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {

        }
    }
}
