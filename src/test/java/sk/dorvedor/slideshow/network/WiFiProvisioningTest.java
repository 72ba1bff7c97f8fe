package sk.dorvedor.slideshow.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.wifi.WifiNetworkSuggestion;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.Screen;
import sk.dorvedor.slideshow.SlideshowActivity;
import sk.dorvedor.slideshow.UiLoop;
import sk.dorvedor.slideshow.WebService;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * PlatformDependentFactory.connectToWiFi (nothing in the tree calls it yet) on a playing
 * slideshow, Android 10+: the network goes to Android's "add networks" screen as a suggestion
 * (request 13), whose answer the slideshow shows; a password under 8 characters is refused first.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiProvisioningTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void stop() {
        WebService.stop();
        HttpServer.stopServer();
        DatabaseManager.closeDatabase();
    }

    @Test(timeout = 90000)
    public void networkIsSuggestedToAndroidAndItsAnswerShown() throws Exception {
        final SlideshowActivity activity = Screen.start(folder.newFolder("storage"), "a.jpg");
        final String error = Localization.getString("wifi_error_connecting");

        // too short a WPA password: refused, nothing asked of Android
        connect("WIFI", "Office", "short");
        assertEquals(error + ": Office - password is too short", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        // a hidden WPA3 network: suggested through Android's add-networks screen
        connect("WIFI", "Office", "secret123", "WPA3", "hidden");
        final ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, asked.intent.getAction());
        assertEquals(13, asked.requestCode);
        final List<WifiNetworkSuggestion> suggestions = asked.intent.getParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST);
        assertEquals(1, suggestions.size());
        assertEquals("Office", suggestions.get(0).getSsid());
        assertEquals("secret123", suggestions.get(0).getPassphrase());
        assertTrue(suggestions.get(0).isHiddenSsid());
        assertTrue(suggestions.get(0).toString(), suggestions.get(0).toString().contains("wpa3-sae"));

        // Android's answer, per network, comes back to the slideshow
        answer(activity, asked.intent, Settings.ADD_WIFI_RESULT_SUCCESS);
        assertEquals(Localization.getString("wifi_added"), ShadowToast.getTextOfLatestToast());
        answer(activity, asked.intent, Settings.ADD_WIFI_RESULT_ADD_OR_UPDATE_FAILED);
        assertEquals(error + " - ADD_OR_UPDATE_FAILED", ShadowToast.getTextOfLatestToast());
        // the user declines: nothing more is shown
        final int toasts = ShadowToast.shownToastCount();
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        Screen.run(100);
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    /** Calls connectToWiFi off the UI thread, as it must be (it waits between its steps). */
    private static void connect(final String... values) throws Exception {
        UiLoop.call(() -> {
            PlatformDependentFactory.connectToWiFi(new ArrayList<>(List.of(values)));
            return null;
        });
        Screen.run(100);
    }

    private static void answer(final Activity activity, final Intent request, final int result) throws InterruptedException {
        final ArrayList<Integer> results = new ArrayList<>(List.of(result));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
                new Intent().putIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST, results));
        Screen.run(100);
    }
}
