package sk.dorvedor.slideshow.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.TempStorage;
import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.KeyActionDao;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.KeyAction;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.ftp.ShaPasswordEncryptor;

/**
 * Start-up's database step: {@link DatabaseManager#loadDatabase()} on the app's database file.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    /**
     * March 6, 2024 is a Wednesday. A fixed time keeps the schedule lookups independent of the
     * clock, and the default schedules match at any time.
     */
    private static final LocalDateTime WEDNESDAY_NOON = LocalDateTime.of(2024, 3, 6, 12, 0);

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void closeDatabase() {
        // Closing after each test lets the next test open its own file under its own temporary
        // folder.
        DatabaseManager.closeDatabase();
    }

    @Test
    public void freshDatabaseGetsSchemaAdminDefaultDataAndKeyMappingOnce() throws Exception {
        TempStorage.use(temp.getRoot());
        // Precondition: no database file yet, so the load has to create and fill it.
        assertFalse(new File(FileConstants.DATABASE_FILE).exists());

        DatabaseManager.loadDatabase();

        assertTrue(new File(FileConstants.DATABASE_FILE).isFile());
        // Every load writes the backup copy, so even a fresh database has a non-empty backup.
        assertTrue(new File(FileConstants.DATABASE_FILE_BACKUP).length() > 0);

        final AccessUser admin = AccessUserDao.getInstance().getByUsername("admin");
        assertNotNull(admin);
        assertEquals(UserRole.ADMIN, admin.getRole());
        assertTrue(ShaPasswordEncryptor.INSTANCE.matches("admin", admin.getPassword()));
        // Rejecting a wrong password shows that matches() really compares.
        assertFalse(ShaPasswordEncryptor.INSTANCE.matches("wrong", admin.getPassword()));

        // item "*" (all files) and the playlist linked to it, holding just that item
        final List<Item> items = ItemDao.getInstance().getAll();
        assertEquals(1, items.size());
        final Item item = items.get(0);
        assertEquals("*", item.getFileName());
        assertEquals(ItemType.RANDOM, item.getType());
        final List<Playlist> playlists = PlaylistDao.getInstance().getAll();
        assertEquals(1, playlists.size());
        final Playlist playlist = playlists.get(0);
        assertEquals(item.getId(), playlist.getLinkedItemId());
        assertEquals(PlaylistAction.LOOP_INDEFINITELY, playlist.getAction());
        final List<Item> content = ContentDao.getInstance().getAllItems(playlist.getId());
        assertEquals(1, content.size());
        assertEquals(item.getId(), content.get(0).getId());

        // "Default layout" with one whole-screen main panel, both scheduled for any time
        final List<ScreenLayout> layouts = ScreenLayoutDao.getInstance().getAll();
        assertEquals(1, layouts.size());
        final ScreenLayout layout = layouts.get(0);
        assertEquals("Default layout", layout.getName());
        final List<PanelItem> panels = PanelItemDao.getInstance().getAllForLayout(layout.getId());
        assertEquals(1, panels.size());
        final PanelItem panel = panels.get(0);
        assertEquals("Whole screen", panel.getName());
        assertTrue(panel.isMainPanel());
        // A panel at 0,0 with size 100 × 100 is the whole screen, the same scale as the 60/40
        // split in the backup test.
        assertEquals(0f, panel.getX(), 0f);
        assertEquals(0f, panel.getY(), 0f);
        assertEquals(100f, panel.getWidth(), 0f);
        assertEquals(100f, panel.getHeight(), 0f);
        assertEquals(TransitionType.NONE, panel.getAnimationType());
        assertEquals(layout.getId(), ScreenLayoutScheduleDao.getInstance().getLayoutForDateTime(WEDNESDAY_NOON));
        assertEquals(playlist.getId(),
                PlaylistScheduleDao.getInstance().getPlaylistForDateTime(WEDNESDAY_NOON, panel.getId()));
        // A null panel asks for the background audio playlist; the default data schedules none.
        assertNull(PlaylistScheduleDao.getInstance().getPlaylistForDateTime(WEDNESDAY_NOON, null));

        // the 45 default key bindings all read back as known actions
        final List<KeyAction> keys = KeyActionDao.getInstance().getAll();
        assertEquals(45, keys.size());
        // get() throws if no binding has key code 19, which fails the test.
        final KeyAction dpadUp = keys.stream().filter(k -> k.getKeyCode() == 19).findFirst().get();
        assertEquals(KeyAction.Action.PAUSE, dpadUp.getActionDown());
        assertEquals(KeyAction.Action.RESUME, dpadUp.getActionUp());
        final KeyAction key12 = keys.stream().filter(k -> k.getKeyCode() == 142).findFirst().get();
        assertEquals(KeyAction.Action.CHANGE_TO_PLAYLIST_NUMBER, key12.getActionDown());
        // The playlist number is kept as a string property.
        assertEquals(Collections.singletonMap("number", "12"), key12.getProperties());

        // the next start (migration checks on the current schema) adds nothing
        DatabaseManager.loadDatabase();

        assertEquals(1, AccessUserDao.getInstance().getAll().size());
        assertEquals(1, ItemDao.getInstance().getAll().size());
        assertEquals(1, PlaylistDao.getInstance().getAll().size());
        assertEquals(1, ScreenLayoutDao.getInstance().getAll().size());
        assertEquals(1, PanelItemDao.getInstance().getAllForLayout(layout.getId()).size());
        assertEquals(1, ScreenLayoutScheduleDao.getInstance().getAll().size());
        assertEquals(1, PlaylistScheduleDao.getInstance().getAllForPanel(panel.getId()).size());
        assertEquals(45, KeyActionDao.getInstance().getAll().size());
    }

    @Test
    public void corruptDatabaseFileIsRestoredFromTheBackupOfTheLastLoad() throws Exception {
        TempStorage.use(temp.getRoot());
        DatabaseManager.loadDatabase();
        final AccessUser editor = new AccessUser("Editor", "editor", ShaPasswordEncryptor.INSTANCE.encrypt("pw"),
                UserRole.EDITOR);
        AccessUserDao.getInstance().create(editor);
        // the backup is written at each load, so the new user is in it after the next one
        DatabaseManager.loadDatabase();
        // The database is closed before its file is overwritten with bytes that are not a
        // database.
        DatabaseManager.closeDatabase();

        Files.write(new File(FileConstants.DATABASE_FILE).toPath(),
                "not a database".getBytes(StandardCharsets.US_ASCII));
        DatabaseManager.loadDatabase();

        final AccessUser restored = AccessUserDao.getInstance().getByUsername("editor");
        assertNotNull(restored);
        assertEquals(UserRole.EDITOR, restored.getRole());
        // Two users (admin and editor) show that the data came from the backup; a freshly created
        // database would hold only admin.
        assertEquals(2, AccessUserDao.getInstance().getAll().size());
        assertEquals(45, KeyActionDao.getInstance().getAll().size());
        assertEquals(1, ScreenLayoutDao.getInstance().getAll().size());
    }
}
