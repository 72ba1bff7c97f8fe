package sk.dorvedor.slideshow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import ch.qos.logback.classic.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.settings.SettingsActivity;

/**
 * The host's part of starting the app, which Android does on a device: Robolectric has no main().
 * Takes a folder as the device's storage, grants storage access as a user would, launches
 * StartupActivity and keeps the main looper running (its clock following real time), launching
 * each activity the app starts and handing results back, until stopped or for a given time. On a
 * first start it leaves the welcome settings screen with its button, as a user would.
 * <p>
 * Run: {@code mvn -B test -Dtest=AppHost -Dstorage=/path/to/storage -Dseconds=600} (0 = until stopped).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        final File storage = new File(System.getProperty("storage", "target/storage")).getAbsoluteFile();
        final long seconds = Long.getLong("seconds", 0L);
        // Zero seconds becomes Long.MAX_VALUE, which start() takes as no time limit. The predicate
        // never answers true, so the run ends only when every activity has finished.
        start(storage, seconds == 0 ? Long.MAX_VALUE : seconds * 1000L, activities -> false);
    }

    /**
     * Starts the app on the given storage folder and drives it until {@code stop} answers true for
     * the live activities or {@code millis} have passed.
     *
     * @return the activities still running at the end
     */
    public static List<Activity> start(final File storage, final long millis, final Predicate<List<Activity>> stop)
            throws InterruptedException {
        // The folder must exist before its sizes are read: File reports 0 for every space of a
        // path that does not exist.
        storage.mkdirs();
        // A device's StatFs reports its storage's sizes (pages show the free space): give it the folder's.
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final Application application = RuntimeEnvironment.getApplication();
        // The storage folder also serves as the app's external files folder.
        ShadowEnvironment.addExternalDir(storage.getAbsolutePath());
        shadowOf(application).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The item threads say what they play at trace level: show it in the log of a host run.
        ((ch.qos.logback.classic.Logger) LoggerFactory.getLogger(ItemThread.class)).setLevel(Level.TRACE);

        // These three lists stay the same length and share indexes. Entry i holds a running
        // activity, the activity that started it for a result, and the intent it was started with.
        final List<ActivityController<? extends Activity>> running = new ArrayList<>();
        final List<Activity> parents = new ArrayList<>();
        final List<Intent> requests = new ArrayList<>();
        running.add(Robolectric.buildActivity(StartupActivity.class).setup());
        // StartupActivity is launched by the host, so it has no parent and no request to answer.
        parents.add(null);
        requests.add(null);

        // With no time limit the end stays Long.MAX_VALUE. Adding the current time to it would
        // overflow into the past, and the loop would never run.
        final long end = millis == Long.MAX_VALUE ? Long.MAX_VALUE : System.currentTimeMillis() + millis;
        long last = System.currentTimeMillis();
        long settingsShownAt = 0;
        while (System.currentTimeMillis() < end) {
            // Each pass takes about 20 ms, so the app is stepped some 50 times a second.
            Thread.sleep(20);
            final long now = System.currentTimeMillis();
            // Advance the looper's clock by the real time elapsed since the last pass, so delayed
            // posts run when they would on a device. For example, 23 ms slept moves it on 23 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;

            // The size is read again on every pass, so an activity added here is checked in this
            // same pass.
            for (int i = 0; i < running.size(); i++) {
                final Activity activity = running.get(i).get();
                final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
                // Only intents naming a component are launched. A class not on the test classpath
                // gives null and is skipped.
                if (started != null && started.intent.getComponent() != null) {
                    final Class<? extends Activity> type = activityClass(started.intent);
                    if (type != null) {
                        running.add(Robolectric.buildActivity(type, started.intent).setup());
                        parents.add(activity);
                        requests.add(started.intent);
                    }
                }
                if (activity.isFinishing()) {
                    final ShadowActivity shadow = shadowOf(activity);
                    // The finished activity is taken down fully before its parent gets the result,
                    // as Android orders it.
                    running.get(i).pause().stop().destroy();
                    if (parents.get(i) != null) {
                        shadowOf(parents.get(i)).receiveResult(requests.get(i), shadow.getResultCode(), shadow.getResultIntent());
                    }
                    // All three lists lose entry i together. Stepping i back keeps the entry that
                    // moves into place i from being skipped.
                    running.remove(i);
                    parents.remove(i);
                    requests.remove(i);
                    i--;
                }
            }
            // Every activity has finished: the app has nothing left on screen.
            if (running.isEmpty()) {
                break;
            }
            // Leave the welcome screen with its button after a moment, as a user would.
            final Activity top = running.get(running.size() - 1).get();
            if (top instanceof SettingsActivity) {
                // Zero means no settings screen has been seen yet. The first pass that sees one
                // records the time, and the button is pressed more than 1500 ms later.
                if (settingsShownAt == 0) {
                    settingsShownAt = now;
                } else if (now - settingsShownAt > 1500) {
                    top.findViewById(R.id.back_to_playing).performClick();
                    // Reset, so a settings screen shown again later also waits before its button
                    // is pressed.
                    settingsShownAt = 0;
                }
            }
            final List<Activity> live = new ArrayList<>();
            running.forEach(controller -> live.add(controller.get()));
            if (stop.test(live)) {
                return live;
            }
        }
        final List<Activity> live = new ArrayList<>();
        running.forEach(controller -> live.add(controller.get()));
        return live;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(final Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
