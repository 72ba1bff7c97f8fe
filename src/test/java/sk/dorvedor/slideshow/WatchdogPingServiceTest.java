package sk.dorvedor.slideshow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * The ping watchdog against this machine: pings of 127.0.0.1 succeed, pings of 127.255.255.255 fail
 * (ping refuses a broadcast address, so no packet leaves loopback). A reboot is asked for only after
 * WATCHDOG_PING_TIMES failures in a row.
 */
@RunWith(RobolectricTestRunner.class)
public class WatchdogPingServiceTest {

    private static final String FAILING = "127.255.255.255";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void asksForRebootOnlyAfterGivenNumberOfFailedPingsInARow() throws Exception {
        TempStorage.use(temp.getRoot());
        PlatformDependentFactoryImpl.init();
        // This model reboots through a broadcast the test can see; elsewhere the reboot runs
        // "sync;reboot" through su, which must not run on a machine where the test has root.
        ShadowBuild.setModel("Z9X");
        // A reboot is due after three failures in a row.
        UserSettings.WATCHDOG_PING_TIMES.setValue(3);
        UserSettings.WATCHDOG_PING_ADDRESS.setValue(FAILING);
        // init must answer with the address it will ping.
        assertEquals(FAILING, WatchdogPingService.init());

        WatchdogPingService.run();
        WatchdogPingService.run();
        // Two failures are below the threshold of three.
        assertEquals(0, rebootRequests());
        UserSettings.WATCHDOG_PING_ADDRESS.setValue("127.0.0.1");
        WatchdogPingService.run(); // answered: the failures start counting anew
        UserSettings.WATCHDOG_PING_ADDRESS.setValue(FAILING);
        WatchdogPingService.run();
        WatchdogPingService.run();
        // Had the success not reset the count, the failure before this check would have been the
        // third one, and a reboot would already show here.
        assertEquals(0, rebootRequests());
        WatchdogPingService.run();
        // Only the third failure after the reset asks for a reboot.
        assertEquals(1, rebootRequests());
    }

    private static int rebootRequests() {
        // Every matching broadcast since the test began is counted, so the number adds up across
        // checks.
        final List<Intent> reboots = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(intent -> "zidoo.poser.off.action".equals(intent.getAction())
                        && "reboot".equals(intent.getStringExtra("cmd")))
                .collect(Collectors.toList());
        return reboots.size();
    }
}
