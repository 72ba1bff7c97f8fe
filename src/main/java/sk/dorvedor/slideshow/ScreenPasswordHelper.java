package sk.dorvedor.slideshow;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A screen password helper utility class.
 */
public class ScreenPasswordHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ScreenPasswordHelper.class);

    /**
     * The activity argument is accepted but not stored.
     */
    public ScreenPasswordHelper(SlideshowActivity activity) {}

    /**
     * Runs the runnable immediately
     *
     * @param runnable the task to run
     * @return always true, the runnable was run immediately
     */
    public boolean checkPasswordIfNecessary(Runnable runnable) {
        runnable.run();
        return true;
    }

    /**
     * The result of nanoTime is discarded, so this records nothing.
     */
    public void setLastLoggedInNow() {
        System.nanoTime();
    }
}
