package sk.dorvedor.slideshow;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import sk.dorvedor.slideshow.utils.Shell;

/**
 * Test shadow of {@link Shell#process(String)}, the call through which the app reboots
 * ("sync;reboot") and arms its reboot watchdog: records the command instead of running it, so no
 * test can reboot the machine it runs on. Use with {@code @Config(shadows = RecordingShell.class)}.
 */
@Implements(Shell.class)
public class RecordingShell {

    /**
     * Shared by every test in the JVM; tests clear it before use.
     */
    public static final List<String> COMMANDS = new ArrayList<>();

    @Implementation
    protected static int process(final String command) {
        COMMANDS.add(command);
        // Answers 0, as a command that succeeded would.
        return 0;
    }
}
