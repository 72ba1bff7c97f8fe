package sk.dorvedor.slideshow.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.Properties;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.R;
import sk.dorvedor.slideshow.Screen;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * The settings screens on the device: the basic settings (welcome text on the first start, each
 * preference saved to settings.xml and applied, the back button) and the advanced settings' web view
 * on the local web interface.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SettingsFragment fragment;

    @After
    public void stop() {
        HttpServer.stopServer();
        DatabaseManager.closeDatabase();
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Reads settings.xml from disk on each call, so it checks what was written, not the value held
     * in memory.
     */
    private static String saved(final String key) throws Exception {
        final Properties file = new Properties();
        try (InputStream in = new FileInputStream(FileConstants.SETTINGS_PATH)) {
            file.loadFromXML(in);
        }
        return file.getProperty(key);
    }

    /** Opens the preference's dialog as a click does and returns it. */
    private AlertDialog open(final Preference preference) throws InterruptedException {
        preference.performClick();
        Screen.run(200);
        // androidx's preference fragment shows its dialogs under this tag in the parent fragment
        // manager.
        final DialogFragment dialog = (DialogFragment) fragment.getParentFragmentManager()
                .findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
        return (AlertDialog) dialog.getDialog();
    }

    /** Types the text into the preference's dialog and presses OK. */
    private void type(final String key, final String text) throws InterruptedException {
        final AlertDialog dialog = open(fragment.findPreference(key));
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.run(200);
    }

    @Test
    public void settingsScreensSaveAndApplyPreferencesAndShowTheLocalWebInterface() throws Exception {
        Screen.start(folder.newFolder("storage"), "a.jpg");
        // a first start (StartupActivity marks it so) shows the welcome text
        SettingsActivity.setFirstStart(true);
        final SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(Localization.getString("welcome_settings"), ((TextView) settings.findViewById(R.id.welcome_text)).getText().toString());
        fragment = (SettingsFragment) settings.getSupportFragmentManager().findFragmentById(R.id.basic_settings);

        // device name
        type("DEVICE_NAME", "Lobby");
        // The file's keys are lower-case names, not the preference keys.
        assertEquals("Lobby", saved("device_name"));
        assertEquals("Lobby", UserSettings.DEVICE_NAME.getString());
        assertEquals("Lobby", fragment.findPreference("DEVICE_NAME").getSummary().toString());

        // HTTP port and web services: unticking restarts the server local-only on the new port, no HTTPS
        final int port = freePort();
        // The port is set before unticking, so the restart that follows uses it.
        type("HTTP_PORT", Integer.toString(port));
        assertEquals(Integer.toString(port), saved("http_port"));
        final TwoStatePreference webServices = fragment.findPreference("WEB_SERVICES_ENABLED");
        webServices.performClick();
        assertFalse(webServices.isChecked());
        assertEquals("false", saved("web_services_enabled"));
        assertEquals(port, HttpServer.getInternalHttpPort());
        // An HTTPS port of 0 means HTTPS is not running.
        assertEquals(0, HttpServer.getInternalHttpsPort());
        // 401 shows the server still answers on the new port and asks for a login.
        assertEquals(401, ((HttpURLConnection) new URL("http://127.0.0.1:" + port + "/").openConnection()).getResponseCode());
        webServices.performClick();
        assertEquals("true", saved("web_services_enabled"));
        assertEquals(port, HttpServer.getInternalHttpPort());
        // Ticking again brings HTTPS back on a port of its own.
        assertTrue(HttpServer.getInternalHttpsPort() > 0);

        // start at boot: saved, and Android's overlay permission is asked for, needed to start at boot
        final TwoStatePreference startAtBoot = fragment.findPreference("START_AT_BOOT");
        startAtBoot.performClick();
        assertEquals("true", saved("start_at_boot"));
        // The permission question is a platform AlertDialog, unlike the appcompat dialogs of the
        // preferences.
        final android.app.AlertDialog permission = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        permission.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.run(200);
        final Intent overlay = shadowOf(settings).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.getAction());
        // The package: URI points the overlay setting at this app.
        assertEquals(Uri.parse("package:" + settings.getPackageName()), overlay.getData());

        // transition length of the main panel of the scheduled layout goes to the database
        final EditTextPreference transition = fragment.findPreference("transition_length");
        assertNotNull(transition);
        type("transition_length", "500");
        // The layout scheduled for now; its main panel is the one the transition setting writes
        // to.
        final int layout = ScreenLayoutScheduleDao.getInstance().getLayoutForDateTime(LocalDateTime.now());
        assertEquals(500, PanelItemDao.getInstance().getMainForLayout(layout).getAnimationLength());
        assertEquals("500 ms", transition.getSummary().toString());

        // back to the playback: the screen closes; opened again later, it has no welcome text
        settings.findViewById(R.id.back_to_playing).performClick();
        assertTrue(settings.isFinishing());
        final SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The welcome layout is gone: the first-start mark no longer applies.
        assertNull(again.findViewById(R.id.welcome_layout));

        // advanced settings: the web interface of the device in a web view
        final String url = "http://127.0.0.1:" + HttpServer.getInternalHttpPort();

        final AdvancedSettingsActivity advanced = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
        final WebView web = advanced.findViewById(R.id.advancedSettingsWebView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The first load carries the "CLEAR" Authorization header, while a plain request below
        // without it gets 401.
        assertEquals("CLEAR", shadowOf(web).getLastAdditionalHttpHeaders().get("Authorization"));
        assertEquals(401, ((HttpURLConnection) new URL(url + "/").openConnection()).getResponseCode());

        // the server asks for a login: first a plain reload, then the default login twice, then the dialog
        final String[] given = new String[2];
        final HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(final String username, final String password) {
                given[0] = username;
                given[1] = password;
            }
        };
        final String host = "127.0.0.1:" + HttpServer.getInternalHttpPort();
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, host, "Slideshow");
        // The first login request does not proceed; the page is reloaded without the extra
        // headers.
        assertNull(given[0]);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertNull(shadowOf(web).getLastAdditionalHttpHeaders());
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, host, "Slideshow");
        assertEquals("admin", given[0]);
        assertEquals("admin", given[1]);
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, host, "Slideshow");
        // Cleared so that a proceed on the next request would show up.
        given[0] = null;
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, host, "Slideshow");
        assertNull(given[0]);
        android.app.AlertDialog login = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(login.isShowing());
        // the login typed in is used for the next requests
        final LinearLayout fields = (LinearLayout) shadowOf(login).getView();
        ((EditText) fields.getChildAt(0)).setText("boss");
        ((EditText) fields.getChildAt(1)).setText("secret");
        login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screen.run(100);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // After the dialog, the next request proceeds with the login typed in.
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, host, "Slideshow");
        assertEquals("boss", given[0]);
        assertEquals("secret", given[1]);
        // a login dialog cancelled leaves the screen
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, host, "Slideshow");
        shadowOf(web).getWebViewClient().onReceivedHttpAuthRequest(web, handler, host, "Slideshow");
        login = (android.app.AlertDialog) ShadowAlertDialog.getLatestDialog();
        login.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screen.run(100);
        assertTrue(advanced.isFinishing());

        // the back button leaves it too
        final AdvancedSettingsActivity second = Robolectric.buildActivity(AdvancedSettingsActivity.class).setup().get();
        // This button is the advanced screen's back button.
        second.findViewById(R.id.advancedSettingsButton).performClick();
        assertTrue(second.isFinishing());
    }
}
