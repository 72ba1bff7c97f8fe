package sk.dorvedor.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * The boot broadcast, as Android sends it to the receiver declared in the manifest: it starts
 * StartupActivity when START_AT_BOOT is set, and not otherwise.
 */
@RunWith(RobolectricTestRunner.class)
public class BootUpReceiverTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();

    /** Sends the broadcast and waits for the receiver's storage-check thread to end. */
    private Intent broadcast(final String action) throws InterruptedException {
        // The receiver is the one declared in the manifest, so the broadcast reaches it the way
        // Android's would.
        application.sendBroadcast(new Intent(action));
        // Run the receiver's onReceive, which is posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver checks the storage on a thread named StartupCheckThread. Wait up to 10 s
        // for each such thread; if there is none, this returns at once.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("StartupCheckThread".equals(thread.getName())) {
                thread.join(10_000);
            }
        }
        // This takes the started intent off the queue, so each broadcast sees only what it started
        // itself.
        return shadowOf(application).getNextStartedActivity();
    }

    @Test
    public void bootStartsStartupActivityOnlyWhenStartAtBootIsSet() throws Exception {
        final File storage = folder.newFolder("storage");
        new File(storage, "slideshow").mkdirs();
        // The settings file is in Java's properties XML form, with only start_at_boot set. It is
        // written before the storage is pointed at its folder.
        Files.writeString(new File(storage, "slideshow/settings.xml").toPath(),
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                        + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                        + "<properties><entry key=\"start_at_boot\">true</entry></properties>\n");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        final Intent started = broadcast(Intent.ACTION_BOOT_COMPLETED);
        assertNotNull(started);
        assertEquals(StartupActivity.class.getName(), started.getComponent().getClassName());
        // An activity started from a receiver, with no activity of its own, needs a new task.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // The settings path is built from the storage set above. This proves the setting was read
        // from this file.
        assertEquals(storage.getAbsolutePath() + "/slideshow/settings.xml", FileConstants.SETTINGS_PATH);

        // an action the receiver is not meant for
        assertNull(broadcast(Intent.ACTION_SCREEN_ON));

        // the app is the home launcher (as the settings' launcher button makes it): Android starts it
        // anyway, so the boot does not start it twice, but an update of the app does
        final ComponentName launcher = new ComponentName(application, "sk.dorvedor.slideshow.LauncherActivity");
        final PackageManager packages = application.getPackageManager();
        // DONT_KILL_APP keeps the running process, and with it this test.
        packages.setComponentEnabledSetting(launcher, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(broadcast(Intent.ACTION_MY_PACKAGE_REPLACED));
        // Disabled again, so the last check depends only on START_AT_BOOT.
        packages.setComponentEnabledSetting(launcher, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        // START_AT_BOOT switched off: nothing starts
        UserSettings.START_AT_BOOT.setValue(false);
        // Written to the settings file, since the receiver reads the setting from storage.
        UserSettings.save();
        assertNull(broadcast(Intent.ACTION_BOOT_COMPLETED));
    }
}
