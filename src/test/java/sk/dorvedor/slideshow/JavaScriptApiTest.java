package sk.dorvedor.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.gui.ClearingWebView;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.gui.PlaylistPanel;
import sk.dorvedor.slideshow.http.WebTestServer;
import sk.dorvedor.slideshow.playlist.CurrentPlaylistResolver;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * The JavaScript bridge of web items: with WEB_VIEW_ALLOW_LOCAL_API a panel's web view offers
 * {@link JavaScriptApi} to its pages as {@code slideshow}, and a page's calls (made by the web view
 * on a thread of its own) reach the player.
 */
@RunWith(RobolectricTestRunner.class)
public class JavaScriptApiTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        WebTestServer.start(storage.getRoot());
        WebTestServer.startSlideshow("b.jpg");
    }

    @After
    public void tearDown() {
        WebTestServer.stop();
    }

    @Test
    public void pageCallsReachThePlayer() throws Exception {
        final PlaylistPanel panel = ContextHolder.ACTIVITY.getGuiCreator().getMainPlaylistPanel();
        final ClearingWebView closed = new ClearingWebView(ContextHolder.CONTEXT, panel);
        closed.init();
        assertNull(shadowOf(closed).getJavascriptInterface("slideshow"));
        UserSettings.WEB_VIEW_ALLOW_LOCAL_API.setValue(true);
        final JavaScriptApi js = (JavaScriptApi) shadowOf(panel.getWebView()).getJavascriptInterface("slideshow");

        final long id = PlaylistDao.getInstance().create(
                new Playlist(null, null, "News", MusicType.VIDEO, PlaylistAction.LOOP_INDEFINITELY));
        ContentDao.getInstance().updatePlaylist(id, Collections.singletonList(new Couple<>(1L, 10)));
        final String name = ContextHolder.ACTIVITY.getGuiCreator().getPanels().values().iterator().next();
        final ItemThread main = panel.getItemThread();
        final CurrentPlaylistResolver resolver = main.getCurrentPlaylistResolver();

        // paused while an item plays (an item that ends, as after a playlist change, clears the pause)
        assertTrue(UiLoop.call(() -> js.pause(name)));
        assertTrue(main.isPaused());
        assertTrue(UiLoop.call(() -> js.resume(name)));
        assertFalse(main.isPaused());

        assertTrue(UiLoop.call(() -> js.setPlaylist(name, "News")));
        assertEquals(Long.valueOf(id), resolver.getCurrentPlaylist().getId());
        assertFalse(UiLoop.call(() -> js.setPlaylist(name, "Missing")));
        assertTrue(UiLoop.call(() -> js.clearPlaylist(name)));
        assertFalse(resolver.isSetPlaylist());

        assertTrue(UiLoop.call(() -> js.showFile(name, "b.jpg", 5)));
        assertEquals("b.jpg", resolver.getCurrentPlaylist().getName());
        assertTrue(UiLoop.call(() -> js.next(name)));
        assertFalse(UiLoop.call(() -> js.next("Nowhere")));

        assertTrue(UiLoop.call(() -> js.volume(60)));
        assertEquals(60, VolumeManager.getCurrentVolumePercentage());
        assertEquals(60, new JSONObject(UiLoop.call(() -> js.api("deviceinfo", "{\"partial\": true}"))).getInt("currentVolume"));
        assertEquals(UserSettings.DEVICE_NAME.getString(), new JSONObject(UiLoop.call(js::deviceInfo)).getString("deviceName"));
        final JSONObject error = new JSONObject(UiLoop.call(() -> js.api("rewind", null)));
        assertFalse(error.getBoolean("success"));
        assertEquals("NOT_FOUND", error.getString("errorCode"));
    }
}
