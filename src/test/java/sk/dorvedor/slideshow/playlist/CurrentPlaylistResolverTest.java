package sk.dorvedor.slideshow.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.TempStorage;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Which playlist the item thread of a panel, and the background audio thread,
 * resolve before each item.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentPlaylistResolverTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private PanelItem panel;
    private long defaultPlaylist;

    @Before
    public void setUp() throws Exception {
        TempStorage.use(storage.getRoot());
        DatabaseManager.loadDatabase();
        // The panel and playlist a first start creates; the panel's item thread is built as GuiCreator does
        panel = PanelItemDao.getInstance().getMainForLayout(ScreenLayoutDao.getInstance().getByName("Default layout").getId());
        defaultPlaylist = PlaylistDao.getInstance().getAll().get(0).getId();
    }

    @After
    public void tearDown() {
        UserSettings.MANUAL_PLAYLIST_TIMEOUT.setValue(null);
        DatabaseManager.closeDatabase();
    }

    private static long playlist(final String name) throws Exception {
        return PlaylistDao.getInstance().create(new Playlist(null, MusicType.VIDEO, name, PlaylistAction.LOOP_INDEFINITELY));
    }

    private static void schedule(final long playlistId, final Integer panelId, final int priority) throws Exception {
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(playlistId, panelId == null ? null : (long) panelId, priority));
    }

    private CurrentPlaylistResolver panelResolver() {
        return new DisplayItemThread(null, panel, true).getCurrentPlaylistResolver();
    }

    @Test
    public void scheduledPlaylistWithHighestPriorityIsPlayedAndScheduleChangesApply() throws Exception {
        final CurrentPlaylistResolver resolver = panelResolver();
        assertEquals(Long.valueOf(defaultPlaylist), resolver.resolveCurrentPlaylist().getId());

        final long ads = playlist("Ads");
        schedule(ads, panel.getId(), 5);
        schedule(playlist("Low"), panel.getId(), 3);
        // The schedule is read again before each item
        assertEquals(Long.valueOf(ads), resolver.resolveCurrentPlaylist().getId());
        assertEquals("Ads", resolver.getCurrentPlaylist().getName());
    }

    @Test
    public void playlistSetByHandWinsUntilTimeoutOrClear() throws Exception {
        UserSettings.MANUAL_PLAYLIST_TIMEOUT.setValue(1);
        final long chosen = playlist("Chosen");
        final CurrentPlaylistResolver resolver = panelResolver();
        assertEquals(Long.valueOf(defaultPlaylist), resolver.resolveCurrentPlaylist().getId());

        resolver.setPlaylist(chosen);
        assertEquals(Long.valueOf(chosen), resolver.resolveCurrentPlaylist().getId());
        assertTrue(resolver.isSetPlaylist());

        Thread.sleep(1100);
        assertFalse(resolver.isSetPlaylist());
        assertEquals(Long.valueOf(defaultPlaylist), resolver.resolveCurrentPlaylist().getId());

        resolver.setPlaylist(chosen);
        assertEquals(Long.valueOf(chosen), resolver.resolveCurrentPlaylist().getId());
        resolver.clearSetPlaylist();
        assertEquals(Long.valueOf(defaultPlaylist), resolver.resolveCurrentPlaylist().getId());

        // A playlist that doesn't exist is not set
        resolver.setPlaylist(999_999L);
        assertFalse(resolver.isSetPlaylist());
    }

    @Test
    public void audioPlaylistComesFromScheduleRowsWithoutPanel() throws Exception {
        final CurrentPlaylistResolver audio = new DisplayItemThread("AudioItemThread") {
        }.getCurrentPlaylistResolver();
        // The default panel schedule is not the audio's
        assertTrue(audio.resolveCurrentPlaylist() instanceof EmptyPlaylistWrapper);
        assertNull(audio.getCurrentPlaylist().getId());

        final long music = playlist("Music");
        schedule(music, null, 1);
        assertEquals(Long.valueOf(music), audio.resolveCurrentPlaylist().getId());
    }
}
