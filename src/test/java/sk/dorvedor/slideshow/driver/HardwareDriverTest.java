package sk.dorvedor.slideshow.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactoryImpl;
import sk.dorvedor.slideshow.UiLoop;
import sk.dorvedor.slideshow.communication.utils.Hex;
import sk.dorvedor.slideshow.http.WebTestServer;
import sk.dorvedor.slideshow.http.WebTestServer.Client;
import sk.dorvedor.slideshow.http.WebTestServer.Reply;
import sk.dorvedor.slideshow.serial.SerialService;

/**
 * With a driver definition in hardware_driver.json the player polls a display over its
 * serial line (HEX encoding), reports the mapped status in deviceinfo and on the hardware page, and
 * sends named commands from the API, refreshing the status after a _SET command. The display is a
 * test double on the serial line (no USB serial adapter can be attached here).
 */
@RunWith(RobolectricTestRunner.class)
public class HardwareDriverTest {

    private static final String DEFINITION = "{\"driverInfo\": {\"manufacturer\": \"Acme\", \"series\": \"S\", \"models\": \"S55\", \"version\": 2},"
            + " \"communication\": {\"baudrate\": 9600, \"path\": \"/dev/ttyS1\", \"dataBits\": 8, \"stopBits\": 1},"
            + " \"pollingInterval\": 500, \"encoding\": \"HEX\", \"commands\": ["
            + " {\"name\": \"POWER_GET\", \"poll\": true, \"request\": \"AA1000\", \"maxRetries\": 2, \"timeout\": 1000,"
            + "  \"responseMapping\": [{\"response\": \"aa1001\", \"value\": \"ON\"}, {\"response\": \"aa1000\", \"value\": \"OFF\"}]},"
            + " {\"name\": \"POWER_SET\", \"requestMapping\": [{\"value\": \"ON\", \"request\": \"AA1101\"}, {\"value\": \"OFF\", \"request\": \"AA1100\"}]}]}";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Client admin;

    @Before
    public void setUp() throws Exception {
        WebTestServer.start(storage.getRoot());
        // the storage has a size (the hardware page shows the free part)
        ShadowStatFs.registerStats(storage.getRoot(), 4_000_000, 2_000_000, 2_000_000);
        Display.install();
        Files.write(new File(FileConstants.HARDWARE_DRIVER_FILE).toPath(), DEFINITION.getBytes(StandardCharsets.UTF_8));
        WebTestServer.startSlideshow();
        admin = WebTestServer.login("admin", "admin");
    }

    @After
    public void tearDown() {
        WebTestServer.stop();
        HardwareDriverService.stop();
    }

    @Test
    public void driverPollsStatusAndSendsCommands() throws Exception {
        UiLoop.until(() -> "OFF".equals(status("POWER_GET")), 15_000);
        assertEquals("true", status("_CONNECTED"));
        final String page = UiLoop.call(() -> admin.get("/about_hardware")).body;
        assertTrue(page, page.contains("<b>Hardware driver:</b> Driver: Acme/S/S55/v2, RS232: Display"));

        // a named command: its mapped request goes to the display, then the status is polled again
        final Reply on = UiLoop.call(() -> admin.get("/ajax/hardware/command?command=POWER_SET&parameter=ON"));
        assertEquals(on.body, 200, on.code);
        assertTrue(Display.written.contains("aa1101"));
        assertEquals("ON", status("POWER_GET"));

        // an unknown value or command is refused and sends nothing
        final int sent = Display.written.size();
        final Reply dim = UiLoop.call(() -> admin.get("/ajax/hardware/command?command=POWER_SET&parameter=DIM"));
        assertEquals(500, dim.code);
        assertTrue(dim.body, dim.body.contains("Request mapping 'DIM' for name 'POWER_SET' was not found"));
        assertTrue(UiLoop.call(() -> admin.get("/ajax/hardware/command?command=INPUT_SET&parameter=HDMI")).body
                .contains("Command name 'INPUT_SET' was not found"));
        assertTrue(Display.written.subList(sent, Display.written.size()).stream().allMatch("aa1000"::equals));
    }

    /** The driver's status value as deviceinfo reports it, or null. */
    private String status(final String name) {
        try {
            final JSONObject result = new JSONObject(UiLoop.call(() -> admin.get("/ajax/deviceinfo")).body).getJSONObject("result");
            return result.has("hardwareStatus") ? result.getJSONObject("hardwareStatus").optString(name, null) : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A display on the serial line: AA 11 xx sets its power, AA 10 00 asks for it and is answered
     * AA 10 xx.
     */
    private static final class Display extends PlatformDependentFactoryImpl {

        static final List<String> written = new CopyOnWriteArrayList<>();
        private static boolean power;

        static void install() {
            INSTANCE = new Display();
        }

        @Override
        protected SerialService getSerialServiceInternal(final SerialService.SerialReadListener listener,
                final String portName, final int baudRate, final int dataBits, final int stopBits, final int parity) {
            return new SerialService() {
                @Override
                public void start() {
                }

                @Override
                public void stop() {
                }

                @Override
                public synchronized boolean writeMessage(final byte[] data) {
                    final String request = Hex.encodeHexString(data);
                    written.add(request);
                    if (request.startsWith("aa11")) {
                        power = data[2] == 1;
                    } else if (request.equals("aa1000")) {
                        listener.onNewData(new byte[] {(byte) 0xAA, 0x10, (byte) (power ? 1 : 0)});
                    }
                    return true;
                }

                @Override
                public boolean isActive() {
                    return true;
                }

                @Override
                public String getState() {
                    return "Display";
                }
            };
        }
    }
}
