package sk.dorvedor.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * The reboot watchdog's start-up half (the ping watchdog is in WatchdogPingServiceTest): Initializer.initCommons,
 * as StartupActivity runs it, arms the reboot watchdog of WATCHDOG_REBOOT_TIME and runs the user's
 * AFTER_START_SCRIPT. The watchdog is proved up to its shell call: reboot.sh is written and the
 * command that would start it is recorded, not run (it would reboot this machine later).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingShell.class)
public class RebootWatchdogTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void close() {
        DatabaseManager.closeDatabase();
    }

    @Test
    public void initCommonsArmsRebootWatchdogAndRunsAfterStartScript() throws Exception {
        TempStorage.use(temp.newFolder("storage"));
        PlatformDependentFactoryImpl.init();
        final Initializer initializer = PlatformDependentFactory.getInitializer();
        final File script = new File(ContextHolder.CONTEXT.getCacheDir(), "reboot.sh");
        final File started = new File(temp.getRoot(), "started.txt");

        // a number is hours; the user's script runs in the shell
        UserSettings.WATCHDOG_REBOOT_TIME.setValue("6");
        UserSettings.AFTER_START_SCRIPT.setValue("echo started > " + started.getAbsolutePath());
        initializer.initCommons();
        assertEquals(List.of("chmod 777 " + script.getAbsolutePath() + "; " + script.getAbsolutePath()), RecordingShell.COMMANDS);
        assertTrue(Files.readString(script.toPath()).contains("sleep 21600; reboot"));
        assertEquals("started\n", Files.readString(started.toPath(), StandardCharsets.UTF_8));

        // a time of day: the seconds until it (here two hours ahead); "xN" adds N-1 days
        final String inTwoHours = LocalTime.now().plusHours(2).format(DateTimeFormatter.ofPattern("HH:mm"));
        assertWatchdog(inTwoHours, 7200);
        assertWatchdog(inTwoHours + "x3", 7200 + 2 * 86400);

        // "0", an empty value or a value that is no time: no watchdog
        for (String off : new String[]{"0", "", "soon"}) {
            RecordingShell.COMMANDS.clear();
            UserSettings.WATCHDOG_REBOOT_TIME.setValue(off);
            initializer.initCommons();
            assertEquals(off, List.of(), RecordingShell.COMMANDS);
        }
    }

    private void assertWatchdog(final String time, final int seconds) throws Exception {
        RecordingShell.COMMANDS.clear();
        UserSettings.WATCHDOG_REBOOT_TIME.setValue(time);
        PlatformDependentFactory.getInitializer().initCommons();
        assertEquals(1, RecordingShell.COMMANDS.size());
        final Matcher sleep = Pattern.compile("sleep (\\d+); reboot").matcher(
                Files.readString(new File(ContextHolder.CONTEXT.getCacheDir(), "reboot.sh").toPath()));
        assertTrue(sleep.find());
        // the minute of the setting is rounded down from now
        final int actual = Integer.parseInt(sleep.group(1));
        assertTrue(time + " gave " + actual, actual <= seconds && actual > seconds - 61);
    }
}
