package sk.dorvedor.slideshow;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.AudioManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * With REBOOT_ON_HDMI_PLUG_IN set, the playing slideshow reboots the device when an HDMI
 * sink is plugged in, once for plug events that come within 2 s of each other. Proved up to the
 * reboot command, which {@link RecordingShell} records instead of running.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShell.class)
public class HdmiPlugRebootTest {

    private static final List<String> REBOOT = List.of("sync;reboot");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        WebService.stop();
        HttpServer.stopServer();
        DatabaseManager.closeDatabase();
    }

    @Test(timeout = 90000)
    public void hdmiPlugInRebootsWhenSetOncePerTwoSeconds() throws Exception {
        Screen.start(folder.newFolder("storage"), "a.jpg");
        Screen.run(2100);
        RecordingShell.COMMANDS.clear();

        // not set: nothing happens
        plug(1);
        assertEquals(List.of(), reboots());

        UserSettings.REBOOT_ON_HDMI_PLUG_IN.setValue(true);
        plug(0); // unplugged
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)); // no state
        Screen.run(100);
        assertEquals(List.of(), reboots());

        plug(1);
        assertEquals(REBOOT, reboots());
        plug(1); // a repeated event at once
        assertEquals(REBOOT, reboots());
        Screen.run(2100);
        plug(1);
        assertEquals(List.of("sync;reboot", "sync;reboot"), reboots());
    }

    private static List<String> reboots() {
        return RecordingShell.COMMANDS.stream().filter(command -> command.contains("reboot")).collect(Collectors.toList());
    }

    private static void plug(final int state) throws InterruptedException {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG)
                .putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, state));
        Screen.run(100);
    }
}
