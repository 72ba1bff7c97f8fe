package sk.dorvedor.slideshow.osc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.illposed.osc.OSCMessage;
import com.illposed.osc.transport.NetworkProtocol;
import com.illposed.osc.transport.OSCPortOut;
import com.illposed.osc.transport.OSCPortOutBuilder;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.InitializerImpl;
import sk.dorvedor.slideshow.PlatformDependentFactoryImpl;
import sk.dorvedor.slideshow.TempStorage;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.localization.Language;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;

/**
 * OSC input on 127.0.0.1: messages sent over UDP and over TCP to OSC_PORT are kept as the last
 * message (shown by /osc/status through /ajax/osc/last) and fire the OSC_DATA trigger.
 */
@RunWith(RobolectricTestRunner.class)
public class OscServiceTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        // The service, web server and database are static, so each is stopped here so the next
        // test can start them again.
        OscService.getInstance().stop();
        HttpServer.stopServer();
        DatabaseManager.closeDatabase();
    }

    @Test
    public void messagesOverUdpAndTcpAreRecordedShownAndFireTrigger() throws Exception {
        TempStorage.use(temp.getRoot());
        DatabaseManager.loadDatabase();
        PlatformDependentFactoryImpl.init();
        InitializerImpl.checkUpdate(); // sets the internal password the web server's authenticator needs
        Localization.setLanguage(Language.resolveDefaultLanguage());
        UserSettings.HTTP_PORT.setValue(freePort());
        HttpServer.startServer(false);
        // A trigger on OSC_DATA that leaves the message it saw where the test can read it.
        TriggerProcessor.init("triggers['OSC_DATA'].push(function () {"
                + " java.lang.System.setProperty('osc.trigger', address + ' ' + args.join(',')); return 1; });");

        // With OSC disabled in the settings, start() must leave the service stopped.
        UserSettings.OSC_ENABLED.setValue(false);
        OscService.getInstance().start();
        assertFalse(OscService.getInstance().isStarted());

        // One port serves both protocols. start() is called again for each protocol, so the
        // service must restart on the newly chosen protocol.
        final int port = freePort();
        UserSettings.OSC_ENABLED.setValue(true);
        UserSettings.OSC_PORT.setValue(port);
        // Each protocol sends to its own address, so the value the trigger left for the previous
        // protocol cannot satisfy this round's wait.
        for (NetworkProtocol protocol : NetworkProtocol.values()) {
            UserSettings.OSC_PROTOCOL.setValue(protocol);
            OscService.getInstance().start();
            assertTrue(OscService.getInstance().isStarted());
            final String address = "/slide/" + protocol.name().toLowerCase();
            // The TCP listener binds on its own thread: wait until it takes the connection. A socket
            // whose connect failed stays closed, so each attempt sends from a port of its own.
            for (int attempt = 1; ; attempt++) {
                final OSCPortOut out = new OSCPortOutBuilder()
                        .setRemoteSocketAddress(new InetSocketAddress("127.0.0.1", port))
                        .setNetworkProtocol(protocol).build();
                try {
                    out.send(new OSCMessage(address, Arrays.asList(7, "go")));
                    break;
                } catch (java.net.ConnectException notYetListening) {
                    // 50 attempts 100 ms apart give the listener about 5 s before the connect
                    // failure is rethrown.
                    if (attempt == 50) {
                        throw notYetListening;
                    }
                    Thread.sleep(100);
                } finally {
                    out.close();
                }
            }

            // The message is handled off the test thread. Poll every 20 ms for up to 10 s, then
            // assert so a timeout reports the value last seen.
            final long end = System.currentTimeMillis() + 10_000;
            // The trigger writes the address, a space and the arguments joined by commas, e.g.
            // "/slide/udp 7,go".
            while (!(address + " 7,go").equals(System.getProperty("osc.trigger")) && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            assertEquals(address + " 7,go", System.getProperty("osc.trigger"));
            final OscService.LastMessage last = OscService.getInstance().getLastMessage();
            assertNotNull(last);
            assertEquals(address, last.getAddress());
            // The arguments keep their types: 7 stays an Integer, not the text "7".
            assertEquals(Arrays.asList(7, "go"), last.getArguments());

            final JSONObject shown = new JSONObject(get("/ajax/osc/last")).getJSONObject("result");
            assertEquals(address, shown.getString("address"));
            // Index 1 of the shown arguments is the second argument sent.
            assertEquals("go", shown.getJSONArray("arguments").getString(1));
        }
        // Checked once after the loop: the service is still started after the last protocol.
        assertTrue(get("/osc/status").contains("Started"));
    }

    private static String get(final String path) throws Exception {
        final HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:"
                + HttpServer.getInternalHttpPort() + path).openConnection();
        // Basic authentication with the default login that the server's authenticator accepts.
        connection.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("admin:admin".getBytes(StandardCharsets.UTF_8)));
        // On any status but 200, the error body goes into the failure message so it shows why the
        // request was refused.
        if (connection.getResponseCode() != 200) {
            try (InputStream in = connection.getErrorStream()) {
                throw new AssertionError(path + ": " + connection.getResponseCode() + " " + IOUtils.toString(in, StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    private static int freePort() throws Exception {
        // Port 0 makes the system pick a free port. The socket is closed at once so the caller can
        // bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
