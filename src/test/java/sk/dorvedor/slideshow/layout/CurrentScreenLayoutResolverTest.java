package sk.dorvedor.slideshow.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.TestPlatform;
import sk.dorvedor.slideshow.TempStorage;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Which screen layout GuiCreator builds, and when the reload timer changes it.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentScreenLayoutResolverTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private TestPlatform platform;
    private int defaultLayout;

    @Before
    public void setUp() throws Exception {
        TempStorage.use(storage.getRoot());
        DatabaseManager.loadDatabase();
        platform = TestPlatform.install();
        defaultLayout = ScreenLayoutDao.getInstance().getByName("Default layout").getId();
        // The resolver is static: start every test from the schedule of the new database
        CurrentScreenLayoutResolver.forceReloadScheduledLayout();
        platform.reloads = 0;
    }

    @After
    public void tearDown() {
        UserSettings.USE_SCREEN_LAYOUT_INTERVALS.setValue(null);
        DatabaseManager.closeDatabase();
    }

    private static int layout(final String name, final float interval) throws Exception {
        return ScreenLayoutDao.getInstance().create(new ScreenLayout(name, (short) 0, interval, false, false));
    }

    private static int scheduled(final String name, final int priority) throws Exception {
        final int id = layout(name, 0);
        ScreenLayoutScheduleDao.getInstance().insert(new ScreenLayoutSchedule(id, priority));
        return id;
    }

    private static Integer current() {
        return CurrentScreenLayoutResolver.getCurrentLayout().getId();
    }

    @Test
    public void highestPriorityLayoutScheduledForNowIsShownAndChangesReloadTheGui() throws Exception {
        assertEquals(Integer.valueOf(defaultLayout), current());

        final int high = scheduled("High", 5);
        scheduled("Low", 3);

        // The reload timer resolves with reloadIfChanged
        CurrentScreenLayoutResolver.resolveCurrentLayout(true);
        assertEquals(Integer.valueOf(high), current());
        assertEquals("High", CurrentScreenLayoutResolver.getCurrentLayout().getName());
        assertEquals(1, platform.reloads);
        CurrentScreenLayoutResolver.resolveCurrentLayout(true);
        assertEquals("no reload while the layout stays", 1, platform.reloads);
    }

    @Test
    public void layoutSetByHandBeatsScheduleUntilCleared() throws Exception {
        final int chosen = layout("Chosen", 0);
        CurrentScreenLayoutResolver.setScreenLayout(chosen);
        assertEquals(Integer.valueOf(chosen), current());
        assertTrue(CurrentScreenLayoutResolver.isSetScreenLayout());
        assertEquals(1, platform.reloads);

        final int scheduled = scheduled("Scheduled", 9);
        CurrentScreenLayoutResolver.resolveCurrentLayout(true);
        assertEquals(Integer.valueOf(chosen), current());

        CurrentScreenLayoutResolver.clearSetScreenLayout();
        assertFalse(CurrentScreenLayoutResolver.isSetScreenLayout());
        assertEquals(Integer.valueOf(scheduled), current());
        assertEquals(2, platform.reloads);
    }

    @Test
    public void layoutsWithIntervalsTakeTurnsOverTheSchedule() throws Exception {
        final ScreenLayout a = new ScreenLayout(1, "A", (short) 0, 1f, false, false);
        final ScreenLayout b = new ScreenLayout(2, "B", (short) 0, 2f, false, false);
        final List<ScreenLayout> layouts = Arrays.asList(a, b);
        assertEquals(a, CurrentScreenLayoutResolver.findIntervalLayout(layouts, 0));
        assertEquals(b, CurrentScreenLayoutResolver.findIntervalLayout(layouts, 60_000));
        assertEquals(b, CurrentScreenLayoutResolver.findIntervalLayout(layouts, 179_999));
        assertEquals(a, CurrentScreenLayoutResolver.findIntervalLayout(layouts, 180_000));

        final int rotating = layout("Rotating", 5f);
        scheduled("Scheduled", 9);
        UserSettings.USE_SCREEN_LAYOUT_INTERVALS.setValue(true);
        CurrentScreenLayoutResolver.resolveCurrentLayout(true);
        assertEquals(Integer.valueOf(rotating), current());
        UserSettings.USE_SCREEN_LAYOUT_INTERVALS.setValue(false);
        CurrentScreenLayoutResolver.resolveCurrentLayout(true);
        assertEquals("Scheduled", CurrentScreenLayoutResolver.getCurrentLayout().getName());
    }
}
