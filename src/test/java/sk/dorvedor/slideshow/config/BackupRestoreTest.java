package sk.dorvedor.slideshow.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.http.WebTestServer;
import sk.dorvedor.slideshow.http.WebTestServer.Client;
import sk.dorvedor.slideshow.http.WebTestServer.Reply;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Backup of the configuration from /backup/download and its restore through the two steps of the
 * /backup page (validate the upload, then import the chosen sections).
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreTest {

    private static final String[] ALL = {"settings", "true", "users", "true", "screenLayouts", "true",
            "rssMessages", "true", "description", "Before the move"};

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
    public void restoreIntoFreshDatabase() throws Exception {
        WebTestServer.startSlideshow();
        admin.post("/settings", "DEVICE_NAME", "Lobby");
        admin.post("/items/edit", "type", "TEXT", "description", "Welcome", "textColor", "#ffffff",
                "fontFamily", "default", "text", "Hello");
        // The playlist form redirects to the new playlist's content page; its Location header is
        // that page's path.
        final String contentPage = admin.post("/playlists/edit", "name", "Morning", "number", "3", "music", "VIDEO",
                "action", "PLAY_ONCE").header("Location");
        // Fills the first content row; the restore check reads back item "Welcome" with length 20.
        admin.post(contentPage, "item0", Long.toString(itemId("Welcome")), "length0", "20");
        // Two panels side by side, 60 + 40 wide and 100 high, so together they fill the screen.
        admin.post("/screen_layout/edit", "layoutName", "Split", "rotation", "90",
                "list[0].id", "", "list[0].name", "Video", "list[0].left", "0", "list[0].top", "0",
                "list[0].width", "60", "list[0].height", "100", "list[0].backgroundColor", "#000000",
                "list[0].main", "true", "list[0].displayOrder", "0",
                "list[1].id", "", "list[1].name", "News", "list[1].left", "60", "list[1].top", "0",
                "list[1].width", "40", "list[1].height", "100", "list[1].backgroundColor", "#202020",
                "list[1].main", "false", "list[1].displayOrder", "1");
        admin.post("/users/edit", "name", "Eva", "username", "eva", "role", "EDITOR", "password", "secret1",
                "again", "secret1");
        admin.post("/rss", "title", "Sale", "content", "Half price");

        final Reply backup = admin.post("/backup/download", ALL);
        assertEquals(200, backup.code);
        assertTrue(backup.header("Content-Disposition").startsWith("attachment"));

        // A fresh database, as on another device
        UserSettings.DEVICE_NAME.setValue("Other");
        // The database is closed before its file is deleted, and it is loaded again empty.
        DatabaseManager.closeDatabase();
        assertTrue(new File(FileConstants.DATABASE_FILE).delete());
        DatabaseManager.loadDatabase();
        assertNull(PlaylistDao.getInstance().getByName("Morning"));

        // Step 1: the upload is validated and its sections offered
        final Reply validated = admin.upload("/backup", "backup", "backup.xml",
                backup.body.getBytes(StandardCharsets.UTF_8));
        assertTrue(validated.body.contains(Localization.getString("backup_validate_success")));
        assertTrue(validated.body.contains("Before the move"));
        // The temporary copy of the upload kept by step 1; step 2 names it to import it.
        final String tempName = validated.field("backup");
        assertNotNull(tempName);

        // Step 2: the chosen sections replace the device's
        final Reply restored = admin.post("/backup", "backup", tempName, "originalFileName", "backup.xml",
                "import-settings", "true",
                "import-screen_layouts_playlists_items", "true", "delete-screen_layouts_playlists_items", "true",
                "import-users", "true", "delete-users", "true",
                "import-rss_messages", "true", "delete-rss_messages", "true");
        assertTrue(restored.body, restored.body.contains(Localization.getString("backup_restore_success")));
        // Step 2 removes the temporary upload once it has been imported.
        assertFalse(new File(FileConstants.TEMP_PATH, tempName).exists());

        assertEquals("Lobby", UserSettings.DEVICE_NAME.getString());
        assertNotNull(WebTestServer.login("eva", "secret1"));
        final List<Couple<Item, Integer>> content = ContentDao.getInstance()
                .getAllItemsSorted(PlaylistDao.getInstance().getByName("Morning").getId());
        // The item is looked up by its description, because the restore may give it a different
        // id.
        assertEquals(itemId("Welcome"), (long) content.get(0).getFirst().getId());
        assertEquals(20, (int) content.get(0).getSecond());
        // A new backup holds the same, apart from the ids the database gave
        assertEquals(withoutIds(backup.body), withoutIds(admin.post("/backup/download", ALL).body));
    }

    @Test
    public void brokenFileRefused() throws Exception {
        // Truncated XML fails validation, and the page offers no second step, so it has no
        // originalFileName field.
        final Reply broken = admin.upload("/backup", "backup", "backup.xml",
                "<configuration><settings><setting key='device_name'>Broken".getBytes(StandardCharsets.UTF_8));
        assertTrue(broken.body.contains(Localization.getString("backup_restore_error")));
        assertNull(broken.field("originalFileName"));

        // An upload this small is refused with the size message before it is parsed.
        final Reply tooSmall = admin.upload("/backup", "backup", "backup.xml", "<x/>".getBytes(StandardCharsets.UTF_8));
        assertTrue(tooSmall.body.contains(Localization.getString("update_too_small")));

        // A temporary name with no file behind it is reported as too small.
        final Reply missing = admin.post("/backup", "backup", "nothing.xml", "originalFileName", "backup.xml",
                "import-settings", "true");
        assertTrue(missing.body.contains(Localization.getString("backup_restore_error") + ": File is too small"));
    }

    private static long itemId(final String description) throws Exception {
        for (Item item : ItemDao.getInstance().getAll()) {
            if (item.getDescription().equals(description)) {
                return item.getId();
            }
        }
        // Fails the test with the missing description rather than returning a wrong id.
        throw new AssertionError("No item " + description);
    }

    /**
     * Backup without its comment, info and database ids.
     */
    private static String withoutIds(final String xml) {
        // (?s) lets .*? span lines, and being reluctant it removes each comment or info block on
        // its own; only digit-valued id attributes are dropped.
        return xml.replaceAll("(?s)<!--.*?-->", "").replaceAll("(?s)<info .*?</info>", "")
                .replaceAll(" (id|itemId|playlistId)=\"\\d+\"", "");
    }
}
