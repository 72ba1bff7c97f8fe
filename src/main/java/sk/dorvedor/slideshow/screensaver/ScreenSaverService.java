package sk.dorvedor.slideshow.screensaver;

import java.util.Timer;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.UserActivityHolder;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Switches to the screen-saver layout after SCREENSAVER_AFTER_MINUTES without user activity, and
 * back to the normal layout on the next key press or touch.
 */
public class ScreenSaverService {

    private static final Logger LOG = LoggerFactory.getLogger(ScreenSaverService.class);
    private static final long CHECK_PERIOD_MS = 10000L;

    /**
     * True while the screen-saver layout set by this service is shown.
     */
    private static volatile boolean active;

    private ScreenSaverService() {
    }

    /**
     * Schedules the inactivity check on the given timer; cancelling the timer ends the checks.
     */
    public static void init(final Timer timer) {
        // Runs on the timer's thread, first after one period and then every 10 s.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkInactivity();
            }
        }, CHECK_PERIOD_MS, CHECK_PERIOD_MS);
    }

    /**
     * Called on every key press or touch: leaves the screen saver if it is shown.
     */
    public static void onActivity() {
        if (active) {
            active = false;
            LOG.info("User activity, leaving screen saver");
            CurrentScreenLayoutResolver.clearSetScreenLayout();
        }
    }

    private static void checkInactivity() {
        final Integer afterMinutes = UserSettings.SCREENSAVER_AFTER_MINUTES.getInteger();
        // A missing or non-positive setting disables the screen saver; 5 minutes means 300 s
        // without activity. With checks every 10 s, the screen saver appears up to 10 s late.
        if (active || afterMinutes == null || afterMinutes <= 0
                || UserActivityHolder.getSecondsSinceLastActivity() < afterMinutes * 60) {
            return;
        }
        try {
            final ScreenLayout screenSaver = ScreenLayoutDao.getInstance().getScreenSaver();
            if (screenSaver != null) {
                LOG.info("No user activity for {} min, showing screen saver '{}'", afterMinutes, screenSaver.getName());
                // Set only when a screen-saver layout exists; without one, the check repeats every
                // period.
                active = true;
                CurrentScreenLayoutResolver.setScreenLayout(screenSaver.getId());
            }
        } catch (Exception e) {
            // Caught so that an exception does not end the Timer thread and with it all later
            // checks.
            LOG.error("Can't show screen saver", e);
        }
    }
}
