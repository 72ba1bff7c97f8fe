package sk.dorvedor.slideshow.layout;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.ScreenPowerService;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Decides which screen layout is shown, in this order:
 * <ol>
 * <li>a layout set by hand, until it is cleared (the screen saver sets its layout this way);</li>
 * <li>with USE_SCREEN_LAYOUT_INTERVALS, the layouts with an interval take turns, each for its
 * interval in minutes (counted from the epoch, so devices change together);</li>
 * <li>the screen_layout_schedule row matching now with the highest priority (then highest id);</li>
 * <li>otherwise no stored layout (one full-screen panel).</li>
 * </ol>
 * A change is applied by reloading the GUI.
 */
public final class CurrentScreenLayoutResolver {

    private static final Logger LOG = LoggerFactory.getLogger(CurrentScreenLayoutResolver.class);

    /**
     * Both fields are read and written only inside the class's synchronized methods. currentLayout
     * stays null until the first resolution succeeds.
     */
    private static ScreenLayoutWrapper currentLayout;
    private static Integer setLayoutId;

    private CurrentScreenLayoutResolver() {
    }

    private static ScreenLayoutWrapper findLayout() throws SQLException {
        final ScreenLayoutDao dao = ScreenLayoutDao.getInstance();
        if (setLayoutId != null) {
            final ScreenLayout layout = dao.get(setLayoutId);
            if (layout != null) {
                return new ScreenLayoutWrapper(layout);
            }
            // The set layout no longer exists in the database, so it is forgotten and the interval
            // and schedule rules apply instead.
            setLayoutId = null;
        }
        if (UserSettings.USE_SCREEN_LAYOUT_INTERVALS.getBoolean()) {
            // findIntervalLayout returns null when the intervals add up to zero or less; the
            // schedule is used then.
            final ScreenLayout layout = findIntervalLayout(dao.getAllWithIntervals(), System.currentTimeMillis());
            if (layout != null) {
                return new ScreenLayoutWrapper(layout);
            }
        }
        final Integer scheduledId = ScreenLayoutScheduleDao.getInstance().getLayoutForDateTime(LocalDateTime.now());
        final ScreenLayout layout = scheduledId == null ? null : dao.get(scheduledId);
        return layout != null ? new ScreenLayoutWrapper(layout) : new ScreenLayoutWrapper();
    }

    /**
     * Layouts take turns in list order, each for its interval in minutes.
     */
    static ScreenLayout findIntervalLayout(final List<ScreenLayout> layouts, final long nowMillis) {
        double total = 0;
        for (ScreenLayout layout : layouts) {
            total += layout.getInterval();
        }
        if (total <= 0) {
            return null;
        }
        // Example: intervals 10 and 5 make a total of 15. At epoch minute 1,000,007 the remainder
        // is 2, which is inside the first layout's 10 minutes. A remainder of 12 falls into the
        // second layout.
        double minute = (nowMillis / 60000.0) % total;
        for (ScreenLayout layout : layouts) {
            minute -= layout.getInterval();
            if (minute < 0) {
                return layout;
            }
        }
        // Reached only when floating-point rounding keeps the remainder from going below zero
        // after the last interval.
        return layouts.get(layouts.size() - 1);
    }

    /**
     * Resolves the layout to show now.
     *
     * @param reloadIfChanged reload the GUI if the layout changed
     */
    public static synchronized void resolveCurrentLayout(final boolean reloadIfChanged) {
        final ScreenLayoutWrapper layout;
        try {
            layout = findLayout();
        } catch (SQLException ex) {
            LOG.error("Can't resolve screen layout", ex);
            // On a database error the previous layout stays current and no reload happens. Before
            // the first success it stays null.
            return;
        }
        // The first resolution always counts as a change. Two "no stored layout" results both have
        // a null id, so they compare equal and cause no reload.
        final boolean changed = currentLayout == null || !Objects.equals(currentLayout.getId(), layout.getId());
        currentLayout = layout;
        if (changed && reloadIfChanged) {
            LOG.info("Changing screen layout to '{}'", layout.getName());
            PlatformDependentFactory.reloadScreenLayout();
        }
    }

    /**
     * @return layout shown now (resolved first if it is not known yet)
     */
    public static synchronized ScreenLayoutWrapper getCurrentLayout() {
        if (currentLayout == null) {
            // Passing false means a first lookup never reloads the GUI.
            resolveCurrentLayout(false);
        }
        return currentLayout;
    }

    /**
     * @return layout shown now as known, without resolving; null before the first resolution
     */
    public static synchronized ScreenLayoutWrapper getCurrentLayoutDirect() {
        return currentLayout;
    }

    /**
     * Shows the given layout until it is cleared; the GUI is reloaded even if it is shown already.
     */
    public static synchronized void setScreenLayout(final int layoutId) {
        setLayoutId = layoutId;
        // Resolve without reloading, then reload unconditionally so the GUI is rebuilt even when
        // the id is unchanged.
        resolveCurrentLayout(false);
        PlatformDependentFactory.reloadScreenLayout();
    }

    /**
     * Goes back to the scheduled layout.
     */
    public static synchronized void clearSetScreenLayout() {
        setLayoutId = null;
        // Reloads only if the scheduled layout differs from the one set by hand.
        resolveCurrentLayout(true);
    }

    /**
     * @return true while a layout set by hand is shown
     */
    public static synchronized boolean isSetScreenLayout() {
        return setLayoutId != null;
    }

    /**
     * After layouts or schedules were replaced: forgets the layout set by hand and rebuilds the GUI
     * with the scheduled layout.
     */
    public static synchronized void forceReloadScheduledLayout() {
        setLayoutId = null;
        resolveCurrentLayout(false);
        PlatformDependentFactory.reloadScreenLayout();
    }

    /**
     * Rebuilds the GUI of the current layout, e.g. after it was edited.
     */
    public static synchronized void reloadCurrentLayout() {
        resolveCurrentLayout(false);
        PlatformDependentFactory.reloadScreenLayout();
    }

    /**
     * Turns the screen off for a layout marked "power off", on for any other.
     */
    public static void processScreenPower() {
        // This method is not synchronized and never queries the database. It does nothing before
        // the first resolution or while the power service is not connected.
        final ScreenLayoutWrapper layout = getCurrentLayoutDirect();
        if (layout != null && ScreenPowerService.getInstance().isConnected()) {
            ScreenPowerService.getInstance().setPower(!layout.isPowerOff());
        }
    }
}
