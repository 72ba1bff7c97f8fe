package sk.dorvedor.slideshow.database.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.TempStorage;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.entity.AbstractSchedule;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;

/**
 * The schedule lookups the layout and playlist resolvers make for "now": the matching schedule
 * with the highest priority (then the newest) wins. Runs on the default data of a fresh database
 * (one layout, one panel, one playlist, each scheduled all the time at priority 2).
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleDaoTest {

    /** 2024-03-04 is a Monday. */
    private static final LocalDate MONDAY = LocalDate.of(2024, 3, 4);

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void closeDatabase() {
        DatabaseManager.closeDatabase();
    }

    private static <T extends AbstractSchedule> T mondayMorning(final T schedule) {
        schedule.setTimeFrom(LocalTime.of(8, 0));
        schedule.setTimeTo(LocalTime.of(12, 0));
        schedule.setTuesday(false);
        schedule.setWednesday(false);
        schedule.setThursday(false);
        schedule.setFriday(false);
        schedule.setSaturday(false);
        schedule.setSunday(false);
        return schedule;
    }

    private static Integer layoutAt(final LocalDate date, final int hour, final int minute) throws Exception {
        return ScreenLayoutScheduleDao.getInstance().getLayoutForDateTime(LocalDateTime.of(date, LocalTime.of(hour, minute)));
    }

    @Test
    public void layoutScheduleMatchingDayTimeAndDateWithHighestPriorityWins() throws Exception {
        TempStorage.use(temp.getRoot());
        DatabaseManager.loadDatabase();
        final ScreenLayoutDao layouts = ScreenLayoutDao.getInstance();
        final ScreenLayoutScheduleDao schedules = ScreenLayoutScheduleDao.getInstance();
        final int standard = layouts.getAll().get(0).getId();

        final ScreenLayout morningLayout = new ScreenLayout();
        morningLayout.setName("Morning");
        final int morning = layouts.create(morningLayout);
        schedules.insert(mondayMorning(new ScreenLayoutSchedule(morning, 5)));

        assertEquals(Integer.valueOf(morning), layoutAt(MONDAY, 10, 0));
        assertEquals(Integer.valueOf(morning), layoutAt(MONDAY, 8, 0));
        assertEquals(Integer.valueOf(morning), layoutAt(MONDAY, 12, 0));
        assertEquals(Integer.valueOf(standard), layoutAt(MONDAY, 12, 1));
        assertEquals(Integer.valueOf(standard), layoutAt(MONDAY.plusDays(1), 10, 0));

        // same priority, limited to March: the newer schedule wins inside its dates
        final ScreenLayout marchLayout = new ScreenLayout();
        marchLayout.setName("March");
        final int march = layouts.create(marchLayout);
        final ScreenLayoutSchedule inMarch = new ScreenLayoutSchedule(march, 5);
        inMarch.setDateFrom(LocalDate.of(2024, 3, 1));
        inMarch.setDateTo(LocalDate.of(2024, 3, 31));
        schedules.insert(inMarch);

        assertEquals(Integer.valueOf(march), layoutAt(MONDAY, 10, 0));
        assertEquals(Integer.valueOf(march), layoutAt(LocalDate.of(2024, 3, 31), 23, 59));
        assertEquals(Integer.valueOf(morning), layoutAt(LocalDate.of(2024, 4, 1), 10, 0));
        assertEquals(Integer.valueOf(standard), layoutAt(LocalDate.of(2024, 2, 29), 10, 0));

        schedules.deleteAllForLayout(standard);
        assertNull(layoutAt(LocalDate.of(2024, 2, 29), 10, 0));
    }

    @Test
    public void playlistScheduleIsChosenPerPanelAndApartForTheBackgroundAudio() throws Exception {
        TempStorage.use(temp.getRoot());
        DatabaseManager.loadDatabase();
        final PlaylistDao playlists = PlaylistDao.getInstance();
        final PlaylistScheduleDao schedules = PlaylistScheduleDao.getInstance();
        final long standard = playlists.getAll().get(0).getId();
        final PanelItem panel = PanelItemDao.getInstance().getAllForLayout(
                ScreenLayoutDao.getInstance().getAll().get(0).getId()).get(0);
        final Integer panelId = panel.getId();

        final long ads = playlists.create(new Playlist(null, MusicType.VIDEO, "Ads", PlaylistAction.LOOP_INDEFINITELY));
        schedules.insert(mondayMorning(new PlaylistSchedule(ads, (long) panelId, 3)));
        final long music = playlists.create(new Playlist(null, MusicType.AUDIO, "Music", PlaylistAction.LOOP_INDEFINITELY));
        schedules.insert(new PlaylistSchedule(music, null, 9));

        final LocalDateTime mondayTen = LocalDateTime.of(MONDAY, LocalTime.of(10, 0));
        assertEquals(Long.valueOf(ads), schedules.getPlaylistForDateTime(mondayTen, panelId));
        assertEquals(Long.valueOf(standard),
                schedules.getPlaylistForDateTime(LocalDateTime.of(MONDAY, LocalTime.of(13, 0)), panelId));
        // the audio schedule (no panel) is only for the background audio, whatever its priority
        assertEquals(Long.valueOf(music), schedules.getPlaylistForDateTime(mondayTen, null));
        // saved back as read, the audio schedule still has no panel
        schedules.updateAll(schedules.getAllForPanel(null), null);
        assertEquals(Long.valueOf(music), schedules.getPlaylistForDateTime(mondayTen, null));
        assertNull(schedules.getPlaylistForDateTime(mondayTen, panelId + 1000));
    }
}
