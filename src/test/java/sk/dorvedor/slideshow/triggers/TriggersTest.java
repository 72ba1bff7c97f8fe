package sk.dorvedor.slideshow.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.action.ActionRunnable;
import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.PlatformDependentFactoryImpl;
import sk.dorvedor.slideshow.UiLoop;
import sk.dorvedor.slideshow.VolumeManager;
import sk.dorvedor.slideshow.database.dao.KeyActionDao;
import sk.dorvedor.slideshow.database.entity.KeyAction;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.http.WebTestServer;
import sk.dorvedor.slideshow.http.WebTestServer.Client;
import sk.dorvedor.slideshow.http.WebTestServer.Reply;
import sk.dorvedor.slideshow.serial.SerialService;
import sk.dorvedor.slideshow.serial.SerialServiceHolder;
import sk.dorvedor.slideshow.userinput.KeyboardListener;

/**
 * A trigger script saved on the /triggers page runs with Rhino on each event the player fires
 * (TIMER, KEY_PRESS, PANEL_CLICK, SERIAL_DATA; OSC_DATA is in OscServiceTest), and its apiService
 * calls change what plays; a script error is reported and leaves the player and later events working.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggersTest {

    /**
     * Each event sets its own volume, so waitForVolume shows which trigger ran: TIMER 20,
     * KEY_PRESS without a key code 80, a left PANEL_CLICK 40, SERIAL_DATA "loud" 100. Code 131 is
     * KeyEvent.KEYCODE_F1, whose DOWN pauses instead. volPercentage is sent as a string.
     */
    private static final String SCRIPT = ""
            + "function volume(percent) { apiService.process('volume/set', {volPercentage: '' + percent}, true); return 1; }\n"
            + "triggers['TIMER'].push(function() { return volume(20); });\n"
            + "triggers['KEY_PRESS'].push(function() {\n"
            + "    if (keyPressCode == 131 && keyPressType == 'DOWN') { apiService.process('pause', {}, true); return 1; }\n"
            + "    return keyPressCode == 0 ? volume(80) : 0;\n"
            + "});\n"
            + "triggers['PANEL_CLICK'].push(function() { return positionX < 50 ? volume(40) : 0; });\n"
            + "triggers['SERIAL_DATA'].push(function() { return serialData == 'loud' ? volume(100) : 0; });\n";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Client admin;

    @Before
    public void setUp() throws Exception {
        WebTestServer.start(storage.getRoot());
        // Installed before startSlideshow, so any serial service requested during start-up comes
        // from the loopback factory.
        LoopbackSerialFactory.install();
        WebTestServer.startSlideshow();
        admin = WebTestServer.login("admin", "admin");
    }

    @After
    public void tearDown() {
        // The serial service is stopped before the server and slideshow go down.
        SerialServiceHolder.stop();
        WebTestServer.stop();
    }

    @Test
    public void savedScriptRunsOnEventsAndCallsTheApi() throws Exception {
        // Form fields are given as name, value pairs.
        final Reply saved = UiLoop.call(() -> admin.post("/triggers", "code", SCRIPT, "workspace", "{}"));
        assertEquals(200, saved.code);
        assertTrue(saved.body, saved.body.contains("Triggers processing is on"));
        // The stored code is exactly the posted text.
        assertEquals(SCRIPT, TriggersUtils.loadCode());

        // The timer the processor schedules every minute
        new ActionRunnable(1).run();
        waitForVolume(20);

        // A key mapped to TRIGGER
        KeyActionDao.getInstance().insertOrUpdate(Collections.singletonList(keyAction(KeyEvent.KEYCODE_F1)));
        KeyboardListener.init();
        final ItemThread main = PlatformDependentFactory.getMainItemThread();
        // F1 with ACTION_DOWN takes the script's pause branch rather than a volume change.
        ContextHolder.ACTIVITY.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1));
        UiLoop.until(main::isPaused, 5_000);
        // The API's TRIGGER action has no key
        assertEquals(200, UiLoop.call(() -> admin.get("/ajax/action?code=TRIGGER")).code);
        waitForVolume(80);

        // A touch on the left of the main panel
        final android.view.View panel = ContextHolder.ACTIVITY.getGuiCreator().getMainPlaylistPanel().getView();
        // x is a quarter of the panel's width, so the touch lands on its left side.
        panel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, panel.getWidth() / 4f, 1, 0));
        waitForVolume(40);

        // Data read from the serial port (the loopback adapter reads what the API writes)
        assertEquals(200, UiLoop.call(() -> admin.get("/ajax/sendserial?text=loud")).code);
        waitForVolume(100);
    }

    @Test
    public void scriptErrorsAreReportedNotFatal() throws Exception {
        // The missing ")" makes compilation fail, yet the page still answers 200 and shows the
        // error.
        final Reply broken = UiLoop.call(() -> admin.post("/triggers", "code", "triggers['TIMER'].push(function( {", "workspace", "{}"));
        assertEquals(200, broken.code);
        assertTrue(broken.body, broken.body.contains("Can't compile triggers"));

        // A trigger that fails at run time stops only its own event
        UiLoop.call(() -> admin.post("/triggers", "workspace", "{}", "code", SCRIPT
                + "triggers['TIMER'].push(function() { apiService.process('no/such/operation', {}, true); return 1; });\n"));
        new ActionRunnable(1).run();
        // The bytes are written through the holder directly, not through the API.
        SerialServiceHolder.writeMessage("loud".getBytes());
        // Reaching 100 shows that SERIAL_DATA still runs after the failing TIMER trigger.
        waitForVolume(100);
        assertFalse(PlatformDependentFactory.getMainItemThread().isPaused());
    }

    private static KeyAction keyAction(final int keyCode) {
        final KeyAction action = new KeyAction();
        action.setKeyCode(keyCode);
        action.setActionDown(KeyAction.Action.TRIGGER);
        return action;
    }

    private static void waitForVolume(final int percent) throws InterruptedException {
        UiLoop.until(() -> VolumeManager.getCurrentVolumePercentage() == percent, 5_000);
    }

    /**
     * The platform factory with a USB serial adapter, which cannot be attached here, that reads
     * back what is written to it.
     */
    private static final class LoopbackSerialFactory extends PlatformDependentFactoryImpl {

        static void install() {
            // This replaces the static factory instance, so later factory lookups get this
            // subclass.
            INSTANCE = new LoopbackSerialFactory();
        }

        @Override
        protected SerialService getSerialServiceInternal(final SerialService.SerialReadListener listener,
                final String portName, final int baudRate, final int dataBits, final int stopBits, final int parity) {
            // start and stop do nothing, and isActive is always true, so writes are always
            // accepted.
            return new SerialService() {
                @Override
                public void start() {
                }

                @Override
                public void stop() {
                }

                @Override
                public boolean writeMessage(final byte[] data) {
                    // The written bytes are delivered synchronously as if they had been read from
                    // the port.
                    listener.onNewData(data);
                    return true;
                }

                @Override
                public boolean isActive() {
                    return true;
                }

                @Override
                public String getState() {
                    return "Loopback";
                }
            };
        }
    }
}
