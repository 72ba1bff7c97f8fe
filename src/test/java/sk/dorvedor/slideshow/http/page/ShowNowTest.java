package sk.dorvedor.slideshow.http.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.UiLoop;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.http.WebTestServer;
import sk.dorvedor.slideshow.http.WebTestServer.Client;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * The "show message" page (/template) and the web page's /ajax/showfile put a text or a
 * file over the playback of the main panel for the given time, then the playlist goes on.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowNowTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Client admin;

    @Before
    public void setUp() throws Exception {
        WebTestServer.start(storage.getRoot());
        // the scheduled playlist plays the top-level a.jpg; extra/b.jpg is only shown on request
        WebTestServer.startSlideshow("a.jpg", "extra/b.jpg");
        admin = WebTestServer.login("admin", "admin");
    }

    @After
    public void tearDown() {
        WebTestServer.stop();
    }

    @Test
    public void messageOrFileShowsForItsTimeThenPlaybackGoesOn() throws Exception {
        final ItemThread main = PlatformDependentFactory.getMainItemThread();
        UiLoop.until(() -> "a.jpg".equals(main.getLastFileName()), 30_000);

        // A file from the web page, for 2 s
        final long shown = System.currentTimeMillis();
        assertTrue(UiLoop.call(() -> admin.get("/ajax/showfile?file=extra/b.jpg&length=2")).body
                .contains(Localization.getString("show_file_success")));
        UiLoop.until(() -> "extra/b.jpg".equals(main.getLastFileName()), 10_000);
        UiLoop.until(() -> "a.jpg".equals(main.getLastFileName()), 10_000);
        assertTrue(System.currentTimeMillis() - shown >= 2_000);

        // The form refuses a file that is not there, and shows one that is
        assertTrue(UiLoop.call(() -> admin.post("/template", "type", "RANDOM", "item", "nothing.jpg", "length", "1")).body
                .contains(Localization.getString("file_doesnt_exist")));
        assertEquals("a.jpg", main.getLastFileName());
        assertTrue(UiLoop.call(() -> admin.post("/template", "type", "RANDOM", "item", "extra/b.jpg", "length", "1")).body
                .contains(Localization.getString("file_shown_success")));
        UiLoop.until(() -> "extra/b.jpg".equals(main.getLastFileName()), 10_000);
        assertEquals("extra/b.jpg", main.getCurrentPlaylistResolver().getCurrentPlaylist().getName());

        // A text message: an HTML page in the panel's web view; with no time left, playback goes on
        final ShadowWebView web = shadowOf(ContextHolder.ACTIVITY.getGuiCreator().getMainPlaylistPanel().getWebView());
        assertTrue(UiLoop.call(() -> admin.post("/template", "text", "Closed today", "length", "0", "fontFamily", "default")).body
                .contains(Localization.getString("message_shown_success")));
        UiLoop.until(() -> web.getLastLoadDataWithBaseURL() != null
                && web.getLastLoadDataWithBaseURL().data.contains("<center>Closed today</center>"), 10_000);
        UiLoop.until(() -> "a.jpg".equals(main.getLastFileName()), 10_000);
    }
}
