package sk.dorvedor.slideshow;

import android.app.Activity;

import androidx.drawerlayout.widget.DrawerLayout;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowStatFs;

/**
 * An operator's view of a running app (started by {@link AppHost}): waits, the main looper running
 * ({@link UiLoop}), for what the screen shows.
 */
public final class Screen {

    private Screen() {
    }

    /**
     * Starts the app on {@code storage} with the given files in its content folder, and returns the
     * SlideshowActivity once the main panel plays one of them.
     */
    public static SlideshowActivity start(final File storage, final String... files) throws Exception {
        // the device's storage has a size (Robolectric reports 0 blocks, the info screen divides by it)
        ShadowStatFs.registerStats(storage, 4_000_000, 2_000_000, 2_000_000);
        // The content folder inside storage, where the app looks for it.
        final File content = new File(storage, "slideshow/slideshow");
        content.mkdirs();
        for (String file : files) {
            // Every file gets the same sample image; only the names differ.
            Files.copy(Screen.class.getResourceAsStream("/sample-data/sample-image-1.jpg"), new File(content, file).toPath());
        }
        // Allows 60 s for the activity to start, the main item thread to exist and one file to
        // have played.
        final List<Activity> live = AppHost.start(storage, 60_000, activities -> activities.stream()
                .anyMatch(SlideshowActivity.class::isInstance)
                && PlatformDependentFactory.getMainItemThread() != null
                && PlatformDependentFactory.getMainItemThread().getLastFileName() != null);
        // Fails if no SlideshowActivity is among the live activities.
        return (SlideshowActivity) live.stream().filter(SlideshowActivity.class::isInstance).findFirst()
                .orElseThrow(() -> new AssertionError("no slideshow running"));
    }

    /**
     * Runs the main looper until the condition holds or the time is up.
     *
     * @return whether the condition held
     */
    public static boolean waitFor(final long millis, final BooleanSupplier condition) throws InterruptedException {
        // UiLoop.until signals a timeout with AssertionError, which becomes false here. An
        // AssertionError thrown by the condition also becomes false.
        try {
            UiLoop.until(condition, millis);
            return true;
        } catch (AssertionError e) {
            return false;
        }
    }

    /** Runs the main looper for the given time. */
    public static void run(final long millis) throws InterruptedException {
        final long end = System.currentTimeMillis() + millis;
        // The extra second keeps until from timing out before the end time is reached.
        UiLoop.until(() -> System.currentTimeMillis() >= end, millis + 1_000);
    }

    /**
     * Lets the drawers move to their place (on a device they move while frames are drawn, which
     * Robolectric does not do) and tells whether the drawer on the given side is open.
     */
    public static boolean drawerOpen(final Activity activity, final int gravity) throws InterruptedException {
        final DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);
        // One second of scroll steps, each followed by 20 ms of looping, lets a drawer finish its
        // move.
        final long end = System.currentTimeMillis() + 1_000;
        while (System.currentTimeMillis() < end) {
            drawers.computeScroll();
            run(20);
        }
        return drawers.isDrawerOpen(gravity);
    }

    /** Waits until the main panel shows the file. */
    public static boolean shows(final String file) throws InterruptedException {
        // Allows 8 s for the main panel to reach the file.
        return waitFor(8_000, () -> file.equals(PlatformDependentFactory.getMainItemThread().getLastFileName()));
    }
}
