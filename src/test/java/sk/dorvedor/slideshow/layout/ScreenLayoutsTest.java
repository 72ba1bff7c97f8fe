package sk.dorvedor.slideshow.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.RotateScreenLayoutTimerTask;
import sk.dorvedor.slideshow.Screen;
import sk.dorvedor.slideshow.ScreenPowerService;
import sk.dorvedor.slideshow.SlideshowActivity;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutScheduleDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.PlaylistSchedule;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.database.entity.ScreenLayoutSchedule;
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.TransitionType;
import sk.dorvedor.slideshow.gui.PercentageLayout;
import sk.dorvedor.slideshow.gui.PlaylistPanel;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Screen layouts in the running app: a scheduled layout with several panels, each playing its own
 * playlist, its panels swapped by the rotation key and the rotation timer, its screen turned by the
 * layout's rotation, and a layout marked "power off" turning the display off while it is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLayoutsTest {

    /**
     * Each test gets a fresh folder that Screen.start uses as the device storage.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private SlideshowActivity activity;

    @After
    public void stop() {
        // Runs even after a failed assertion, so the database opened by Screen.start is never left
        // open.
        DatabaseManager.closeDatabase();
    }

    /** Creates a panel playing the given file, as the layout and schedule pages do. */
    private static void panel(final int layoutId, final String name, final String file, final float x, final float y,
            final float width, final float height, final boolean main) throws Exception {
        // Only the name, place, size and main flag differ between panels; colour, transition and
        // the last value are the same for all.
        final PanelItem panel = new PanelItem(layoutId, name, "#000000ff", x, y, width, height, main, TransitionType.NONE, 0);
        // The panel id from create is what the playlist schedule below refers to.
        final int panelId = PanelItemDao.getInstance().create(panel);
        // The second element of the pair createItem returns is used as the playlist id.
        final long playlistId = ItemService.getInstance().createItem(new Item(file, ItemType.IMAGE, name)).getSecond();
        PlaylistScheduleDao.getInstance().insert(new PlaylistSchedule(playlistId, (long) panelId, 2));
    }

    private View panelView(final String name) {
        final PlaylistPanel panel = activity.getGuiCreator().getPlaylistPanelByName(name);
        // Null while no panel of that name is built, so waitFor conditions can poll during a
        // layout rebuild.
        return panel == null ? null : panel.getView();
    }

    /** Position of the named panel on the screen: x and y in percent. */
    private List<Float> place(final String name) {
        // The cast holds only while panels sit in a PercentageLayout; positions are in percent of
        // the screen, not pixels.
        final PercentageLayout.LayoutParams params = (PercentageLayout.LayoutParams) panelView(name).getLayoutParams();
        return at(params.getxPercentage(), params.getyPercentage());
    }

    private static List<Float> at(final float x, final float y) {
        // Lists compare by value, so one assertEquals checks both coordinates and prints both on
        // failure.
        return Arrays.asList(x, y);
    }

    private void press(final int keyCode) {
        // A full press, down then up, as a real key produces.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void scheduledLayoutPlaysItsPanelsRotatesAndPowersOff() throws Exception {
        activity = Screen.start(folder.newFolder("storage"), "a.jpg");
        Files.copy(getClass().getResourceAsStream("/sample-data/sample-image-2.jpg"), new File(FileConstants.CONTENT_PATH, "left.jpg").toPath());
        Files.copy(getClass().getResourceAsStream("/sample-data/sample-image-3.jpg"), new File(FileConstants.CONTENT_PATH, "right.jpg").toPath());

        // a layout of two panels scheduled over the default one: the reload timer (every 10 s) shows it
        final int layoutId = ScreenLayoutDao.getInstance().create(new ScreenLayout("Two panels", (short) 0, 0, false, false));
        panel(layoutId, "Left", "left.jpg", 0, 0, 60, 100, true);
        panel(layoutId, "Right", "right.jpg", 60, 0, 40, 50, false);
        ScreenLayoutScheduleDao.getInstance().insert(new ScreenLayoutSchedule(layoutId, 5));
        // 15 s covers one 10 s reload period plus the rebuild.
        assertTrue(Screen.waitFor(15_000, () -> activity.getGuiCreator().getPanels().size() == 2));
        assertEquals("Two panels", CurrentScreenLayoutResolver.getCurrentLayoutDirect().getName());
        assertTrue(Screen.shows("left.jpg"));
        // Checks the Right panel's own item thread, not only the main one, reached its file.
        assertTrue(Screen.waitFor(8_000, () -> "right.jpg".equals(PlatformDependentFactory.getItemThread("Right").getLastFileName())));

        // L (ROTATE_SCREEN_LAYOUT) mirrors the panels: first top to bottom, then left to right
        assertEquals(at(0, 0), place("Left"));
        assertEquals(at(60, 0), place("Right"));
        press(KeyEvent.KEYCODE_L);
        // Top to bottom: Right, 50 high at y 0, moves to 100 − 0 − 50 = 50; Left, 100 high, keeps
        // y 0.
        assertEquals(at(60, 50), place("Right"));
        press(KeyEvent.KEYCODE_L);
        // Left to right: Left, 60 wide, moves to 100 − 0 − 60 = 40, and Right to 100 − 60 − 40 =
        // 0.
        assertEquals(at(40, 0), place("Left"));
        assertEquals(at(0, 50), place("Right"));

        // the daily rotation timer rotates only with ROTATE_LAYOUT_PERIODICALLY, between items
        new RotateScreenLayoutTimerTask().run();
        // A second for any rotation to happen; the unchanged place shows the task did nothing with
        // the setting off.
        Screen.run(1_000);
        assertEquals(at(0, 50), place("Right"));
        UserSettings.ROTATE_LAYOUT_PERIODICALLY.setValue(true);
        new RotateScreenLayoutTimerTask().run();
        // Waits because the rotation happens between items; top to bottom again puts Right at 100
        // − 50 − 50 = 0.
        assertTrue(Screen.waitFor(5_000, () -> at(0, 0).equals(place("Right"))));
        // Switched off again so the timer cannot move panels during the later steps.
        UserSettings.ROTATE_LAYOUT_PERIODICALLY.setValue(false);

        // the layout's rotation, saved in the layout form, turns the screen: the panels are rebuilt
        // in their configured places, turned by 180 degrees and laid out from the opposite corner
        ScreenLayoutDao.getInstance().update(new ScreenLayout(layoutId, "Two panels", (short) 180, 0, false, false));
        CurrentScreenLayoutResolver.reloadCurrentLayout();
        assertTrue(Screen.waitFor(5_000, () -> panelView("Left") != null && panelView("Left").getRotation() == 180f));
        // Rebuilt from the configured places, so the earlier mirroring is gone and Right is back
        // at (60, 0).
        assertEquals(at(60, 0), place("Right"));
        // Lets a layout pass run so getLeft returns measured pixels.
        Screen.run(300);
        // Turned by 180 degrees, the 60% wide Left panel starts from the right edge: its left side
        // sits at 100 − 60 = 40% of the width.
        assertEquals(Math.round(activity.getLayout().getWidth() * 0.4f), panelView("Left").getLeft());
        assertTrue(Screen.shows("left.jpg"));

        // a layout marked "power off" turns the display off through the device's power control, any
        // other layout turns it on again; playback goes on
        final PowerControl power = PowerControl.install();
        ScreenLayoutDao.getInstance().update(new ScreenLayout(layoutId, "Two panels", (short) 0, 0, false, true));
        CurrentScreenLayoutResolver.reloadCurrentLayout();
        // Boolean.FALSE.equals copes with the null state before the app's first call.
        assertTrue(Screen.waitFor(5_000, () -> Boolean.FALSE.equals(power.state)));
        // Playback goes on while the display is off.
        assertTrue(Screen.shows("left.jpg"));
        ScreenLayoutDao.getInstance().update(new ScreenLayout(layoutId, "Two panels", (short) 0, 0, false, false));
        CurrentScreenLayoutResolver.reloadCurrentLayout();
        assertTrue(Screen.waitFor(5_000, () -> Boolean.TRUE.equals(power.state)));
    }

    /**
     * The display power control of a device that has one (the app's default reports none): keeps
     * the state the app sets.
     */
    private static final class PowerControl extends ScreenPowerService {
        /**
         * Volatile because the app sets it on its own thread while the test thread polls it; null
         * until the first setPower.
         */
        volatile Boolean state;

        static PowerControl install() throws Exception {
            final PowerControl control = new PowerControl();
            // Reached by reflection: renaming the static field "instance" breaks this test; the
            // null target works because the field is static.
            final Field instance = ScreenPowerService.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, control);
            return control;
        }

        @Override
        public Boolean setPower(final boolean power) {
            state = power;
            return power;
        }

        @Override
        public Boolean getPower() {
            return state;
        }

        @Override
        public boolean isConnected() {
            // Reports a control present, unlike the app's default.
            return true;
        }
    }
}
