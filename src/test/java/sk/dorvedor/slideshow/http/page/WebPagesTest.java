package sk.dorvedor.slideshow.http.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.http.WebTestServer;
import sk.dorvedor.slideshow.http.WebTestServer.Client;
import sk.dorvedor.slideshow.http.WebTestServer.Reply;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Forms of the web interface: each is saved with a POST as a browser sends it and read back when
 * the page is opened again.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Client admin;

    @Before
    public void setUp() throws Exception {
        WebTestServer.start(storage.getRoot());
        admin = WebTestServer.login("admin", "admin");
    }

    @After
    public void tearDown() {
        WebTestServer.stop();
    }

    @Test
    public void itemAndPlaylist() throws Exception {
        // A text item, then its edit, which must change the item and not add another
        final String[] text = {"type", "TEXT", "textColor", "#ffffff", "fontFamily", "default", "text", "Hello"};
        assertEquals("/items", admin.post("/items/edit", concat(text, "description", "Welcome")).header("Location"));
        final long itemId = findItem("Welcome").getId();
        assertEquals("Welcome", admin.get("/items/edit?item=" + itemId).field("description"));
        final int itemCount = ItemDao.getInstance().getAll().size();
        admin.post("/items/edit", concat(text, "id", Long.toString(itemId), "description", "Greeting"));
        assertEquals(itemCount, ItemDao.getInstance().getAll().size());
        assertTrue(admin.get("/items").body.contains("Greeting"));

        // An RSS item's feed address is listed as written: its query's "&" is escaped for the page
        assertEquals("/items", admin.post("/items/edit", "type", "RSS", "description", "News", "textColor", "#ffffff",
                "rssReaderUrl", "https://news.example/rss?cat=1&lang=sk", "rssDisplayType", "MARQUEE",
                "scrollSpeed", "5", "fontFamily", "default").header("Location"));
        assertTrue(admin.get("/items").body.contains("https://news.example/rss?cat=1&amp;lang=sk"));

        // A new playlist goes on to its content page
        final Reply created = admin.post("/playlists/edit", "name", "Morning", "number", "3", "music", "VIDEO",
                "action", "LOOP_INDEFINITELY", "sync_code", "");
        assertEquals(303, created.code);
        final String contentPage = created.header("Location");
        assertTrue(contentPage.startsWith("/playlist?id="));
        final String playlistId = contentPage.substring("/playlist?id=".length());

        // Its content: the item for 15 seconds
        admin.post(contentPage, "item0", Long.toString(itemId), "length0", "15");
        final Reply content = admin.get(contentPage);
        assertEquals(Long.toString(itemId), content.field("item0"));
        assertEquals("15", content.field("length0"));

        // A bad number is shown as an error and nothing is saved
        final String[] edit = {"id", playlistId, "name", "Evening", "music", "VIDEO", "action", "PLAY_ONCE"};
        final Reply bad = admin.post("/playlists/edit", concat(edit, "number", "x"));
        assertTrue(bad.body.contains(Localization.getString("number_bad_format")));
        assertEquals("Morning", admin.get("/playlists/edit?playlist=" + playlistId).field("name"));

        assertEquals("/playlists", admin.post("/playlists/edit", concat(edit, "number", "4")).header("Location"));
        final Reply reopened = admin.get("/playlists/edit?playlist=" + playlistId);
        assertEquals("Evening", reopened.field("name"));
        assertEquals("4", reopened.field("number"));
        assertTrue(reopened.body.contains("value='PLAY_ONCE' selected"));
    }

    @Test
    public void screenLayout() throws Exception {
        WebTestServer.startSlideshow();
        final String[] panels = {"layoutName", "Split", "rotation", "90",
                "list[0].id", "", "list[0].name", "Video", "list[0].left", "0", "list[0].top", "0",
                "list[0].width", "60", "list[0].height", "100", "list[0].backgroundColor", "#000000",
                "list[0].main", "true", "list[0].displayOrder", "0",
                "list[1].id", "", "list[1].name", "News", "list[1].left", "60", "list[1].top", "0",
                "list[1].width", "40", "list[1].height", "100", "list[1].backgroundColor", "#202020",
                "list[1].main", "false", "list[1].displayOrder", "1", "list[1].properties[\"STROKE_WIDTH\"]", "3"};
        final Reply saved = admin.post("/screen_layout/edit", panels);
        assertTrue(saved.body.contains(Localization.getString("screen_layout_save_success")));
        final String layoutId = saved.field("layout");
        assertNotNull(layoutId);

        final Reply reopened = admin.get("/screen_layout/edit?layout=" + layoutId);
        assertEquals("Split", reopened.field("layoutName"));
        assertTrue(reopened.body.contains("<option value=\"90\" selected>"));
        assertTrue(reopened.body.contains("\"name\":\"Video\""));
        assertTrue(reopened.body.contains("\"STROKE_WIDTH\":\"3\""));
        assertTrue(admin.get("/screen_layout").body.contains("Split"));

        // A layout needs a main panel
        final String[] noMain = concat(panels, "layout", layoutId);
        noMain[Arrays.asList(noMain).indexOf("list[0].main") + 1] = "false";
        final Reply refused = admin.post("/screen_layout/edit", noMain);
        assertTrue(refused.body.contains(Localization.getString("main_panel_empty")));
        assertTrue(admin.get("/screen_layout/edit?layout=" + layoutId).body.contains("\"main\":true"));
    }

    @Test
    public void rssMessages() throws Exception {
        assertTrue(admin.post("/rss", "title", "", "content", "x").body.contains(Localization.getString("title_empty")));
        assertTrue(admin.post("/rss", "title", "Sale", "content", "Half price")
                .body.contains(Localization.getString("rss_message_added")));
        final Reply list = admin.get("/rss");
        final int start = list.body.indexOf("/rss?update=") + "/rss?update=".length();
        final String id = list.body.substring(start, list.body.indexOf('\'', start));

        final Reply form = admin.get("/rss?update=" + id);
        assertEquals("Sale", form.field("title"));
        assertEquals(id, form.field("id"));
        admin.post("/rss", "id", id, "title", "Sale ends", "content", "Today");
        final Reply updated = admin.get("/rss");
        assertTrue(updated.body.contains("Sale ends"));
        assertEquals(1, updated.body.split("/rss\\?update=").length - 1);

        // deleted through the link the list page gives
        final int link = updated.body.indexOf("/rss?delete=" + id);
        final String delete = updated.body.substring(link, updated.body.indexOf('\'', link)).replace("&amp;", "&");
        assertTrue(admin.get(delete).body.contains(Localization.getString("rss_messages_empty")));
    }

    @Test
    public void users() throws Exception {
        final String[] eva = {"name", "Eva", "username", "eva", "role", "EDITOR"};
        assertTrue(admin.post("/users/edit", concat(eva, "password", "secret1", "again", "secret2"))
                .body.contains(Localization.getString("password_different")));
        assertEquals("/users", admin.post("/users/edit", concat(eva, "password", "secret1", "again", "secret1"))
                .header("Location"));
        assertTrue(admin.post("/users/edit", "name", "Other", "username", "eva", "password", "secret1",
                "again", "secret1", "role", "USER").body.contains(Localization.getString("username_exists")));

        final long evaId = AccessUserDao.getInstance().getByUsername("eva").getId();
        final Reply reopened = admin.get("/users/edit?id=" + evaId);
        assertEquals("eva", reopened.field("username"));
        assertTrue(reopened.body.contains("value='EDITOR' selected"));
        assertNotNull(WebTestServer.login("eva", "secret1"));

        // The last administrator stays, other users can be deleted
        final long adminId = AccessUserDao.getInstance().getByUsername("admin").getId();
        assertTrue(admin.post("/users", "delete", Long.toString(adminId))
                .body.contains(Localization.getString("user_delete_last_admin")));
        assertTrue(admin.post("/users", "delete", Long.toString(evaId))
                .body.contains(Localization.getString("user_deleted")));
        assertNull(AccessUserDao.getInstance().getByUsername("eva"));
        assertNotNull(AccessUserDao.getInstance().getByUsername("admin"));
    }

    @Test
    public void settings() throws Exception {
        assertTrue(admin.post("/settings", "DEVICE_NAME", "Lobby screen")
                .body.contains(Localization.getString("settings_saved")));
        assertEquals("Lobby screen", admin.get("/settings").field("DEVICE_NAME"));
        assertTrue(FileUtils.readFileToString(new File(FileConstants.SETTINGS_PATH), StandardCharsets.UTF_8)
                .contains("Lobby screen"));

        // A bad number is shown at its field and nothing of the form is saved
        final Reply bad = admin.post("/settings", "DEVICE_NAME", "Hall", "GRABBER_REFRESH_RATE", "often");
        assertTrue(bad.body.contains(Localization.getString("number_bad_format")));
        assertEquals("Lobby screen", UserSettings.DEVICE_NAME.getString());
        assertFalse(admin.get("/settings").body.contains("Hall"));
    }

    private static Item findItem(final String description) throws Exception {
        for (Item item : ItemDao.getInstance().getAll()) {
            if (item.getDescription().equals(description)) {
                return item;
            }
        }
        throw new AssertionError("No item " + description);
    }

    private static String[] concat(final String[] fields, final String... more) {
        final String[] all = new String[fields.length + more.length];
        System.arraycopy(fields, 0, all, 0, fields.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        return all;
    }
}
