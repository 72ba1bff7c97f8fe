package sk.dorvedor.slideshow.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3BlockingClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3Client;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.AppHost;
import sk.dorvedor.slideshow.SlideshowActivity;
import sk.dorvedor.slideshow.UiLoop;
import sk.dorvedor.slideshow.item.ItemCounter;

/**
 * MQTT remote management against a real broker (Debian's mosquitto on 127.0.0.1, with a password):
 * the started player connects with its settings, publishes device info and statistics under
 * "&lt;prefix&gt;/&lt;device token&gt;/", answers commands, and does so again after the broker restarts.
 */
@RunWith(RobolectricTestRunner.class)
public class MqttServiceTest {

    /**
     * The prefix "signage" and device token "lobby" from the settings below, joined by slashes.
     */
    private static final String BASE = "signage/lobby/";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private int port;
    private Process broker;
    private Mqtt3BlockingClient peer;
    private Mqtt3BlockingClient.Mqtt3Publishes received;

    @After
    public void tearDown() throws Exception {
        MqttService.stop();
        disconnectPeer();
        stopBroker();
    }

    @Test
    public void publishesUnderPrefixAnswersCommandsAndReconnectsAfterBrokerRestart() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed at once so the broker can
        // bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final File config = temp.newFile("mosquitto.conf");
        final File passwords = temp.newFile("passwords");
        // The exit code is checked so a missing password tool fails here rather than at connect
        // time.
        assertEquals(0, new ProcessBuilder("mosquitto_passwd", "-b", passwords.getPath(), "player", "s3cret")
                .inheritIO().start().waitFor());
        // "user root" keeps a broker started as (namespace) root from dropping to the mosquitto user.
        Files.writeString(config.toPath(), "user root\nlistener " + port + " 127.0.0.1\n"
                + "allow_anonymous false\npassword_file " + passwords.getPath() + "\n");
        startBroker(config);

        final int httpPort = freePort();
        final File storage = temp.newFolder("storage");
        new File(storage, "slideshow").mkdirs();
        // Written before start so the player reads these settings at launch.
        Files.writeString(new File(storage, "slideshow/settings.xml").toPath(),
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                        + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>"
                        + "<entry key=\"http_port\">" + httpPort + "</entry>"
                        + "<entry key=\"mqtt_report_data\">true</entry>"
                        + "<entry key=\"mqtt_server_address\">127.0.0.1:" + port + "</entry>"
                        + "<entry key=\"mqtt_username\">player</entry>"
                        + "<entry key=\"mqtt_password\">s3cret</entry>"
                        + "<entry key=\"mqtt_topic_prefix\">signage</entry>"
                        + "<entry key=\"device_token\">lobby</entry></properties>\n");
        // The start counts as done only once the slideshow activity is up and the MQTT state is
        // CONNECTED, within 60 s.
        final List<Activity> live = AppHost.start(storage, 60_000, activities ->
                activities.stream().anyMatch(SlideshowActivity.class::isInstance)
                        && "CONNECTED".equals(MqttService.getState()));
        assertTrue(live.stream().anyMatch(SlideshowActivity.class::isInstance));
        assertEquals("CONNECTED", MqttService.getState());

        // the state shows on the dashboard and the hardware page
        assertTrue(page(httpPort, "/").contains("Connected"));
        assertTrue(page(httpPort, "/about_hardware").contains("CONNECTED"));

        // The peer subscribes only now; anything the player published earlier is not seen.
        connectPeer();
        // device info goes out on the app's timer (first run 25 s after the start)
        assertTrue(awaitMessage("deviceInfo", 40_000).has("softwareVersion"));
        ItemCounter.addItem("Welcome slide");
        // Sent at once rather than on the statistics timer.
        ItemCounter.sendStatistics();
        assertEquals(1, awaitMessage("statistics").getJSONObject("Welcome slide").getInt("count"));

        final JSONObject answer = command("{\"operation\": \"deviceinfo\", \"params\": {\"partial\": \"true\"}}");
        assertTrue(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("result").has("currentVolume"));
        // An unknown operation answers with success false and names the operation in the message.
        final JSONObject failure = command("{\"operation\": \"no/such/operation\"}");
        assertFalse(failure.getBoolean("success"));
        assertTrue(failure.getString("errorMessage").contains("no/such/operation"));

        // The broker restarts: the player reconnects by itself and subscribes to its commands again.
        disconnectPeer();
        stopBroker();
        // Waits until the player notices the loss, so the reconnect below is a real one.
        awaitState(state -> !"CONNECTED".equals(state));
        startBroker(config);
        awaitState("CONNECTED"::equals);
        connectPeer();
        // command repeats itself until the player has subscribed again.
        assertTrue(command("{\"operation\": \"deviceinfo\", \"params\": {\"partial\": \"true\"}}").getBoolean("success"));
    }

    private static String page(final int httpPort, final String path) throws Exception {
        final Request request = new Request.Builder().url("http://127.0.0.1:" + httpPort + path)
                .header("Authorization", Credentials.basic("admin", "admin")).build();
        return UiLoop.call(() -> {
            try (Response response = new OkHttpClient().newCall(request).execute()) {
                return response.body().string();
            }
        });
    }

    private void startBroker(final File config) throws Exception {
        // Output is appended, so the log keeps both broker runs.
        broker = new ProcessBuilder("mosquitto", "-c", config.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(temp.getRoot(), "mosquitto.log"))).start();
        final long end = System.currentTimeMillis() + 10_000;
        while (true) {
            // The broker counts as ready once a TCP connect succeeds.
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                // Fails at once if the process has exited, otherwise after 10 s.
                assertTrue("mosquitto did not start", broker.isAlive() && System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }
    }

    private void stopBroker() throws InterruptedException {
        if (broker != null) {
            broker.destroy();
            // Waits for the process to end so the restart can bind the same port.
            broker.waitFor(10, TimeUnit.SECONDS);
            // Cleared so tearDown can call this again without effect.
            broker = null;
        }
    }

    private void connectPeer() {
        peer = Mqtt3Client.builder().identifier("test-peer").serverHost("127.0.0.1").serverPort(port).buildBlocking();
        peer.connectWith().simpleAuth().username("player").password("s3cret".getBytes(StandardCharsets.UTF_8))
                .applySimpleAuth().send();
        // The publish stream is opened before subscribing, so no matching message is lost in
        // between.
        received = peer.publishes(MqttGlobalPublishFilter.SUBSCRIBED);
        // The wildcard also delivers the test's own commands; awaitMessage skips every topic but
        // the one asked for.
        peer.subscribeWith().topicFilter(BASE + "#").qos(MqttQos.AT_LEAST_ONCE).send();
    }

    private void disconnectPeer() {
        if (peer != null) {
            // The stream is closed before the client disconnects.
            received.close();
            peer.disconnect();
            peer = null;
        }
    }

    private static void awaitState(final Predicate<String> wanted) throws InterruptedException {
        final long end = System.currentTimeMillis() + 30_000;
        // Polls every 50 ms for up to 30 s; the assertion message is the last state seen.
        while (!wanted.test(MqttService.getState()) && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertTrue(MqttService.getState(), wanted.test(MqttService.getState()));
    }

    /**
     * @return the next message the player publishes on the given sub-topic, as JSON
     */
    private JSONObject awaitMessage(final String subTopic) throws Exception {
        return awaitMessage(subTopic, 10_000);
    }

    private JSONObject awaitMessage(final String subTopic, final long millis) throws Exception {
        final long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            // Waits only for the time left; messages on other topics are dropped and the loop goes
            // on.
            final Optional<Mqtt3Publish> message = received.receive(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
            if (message.isPresent() && message.get().getTopic().toString().equals(BASE + subTopic)) {
                return new JSONObject(new String(message.get().getPayloadAsBytes(), StandardCharsets.UTF_8));
            }
        }
        // Null on timeout lets command retry.
        return null;
    }

    /**
     * Sends a command and returns the player's answer. The player subscribes just after it connects,
     * so the command is repeated until the subscription is in place.
     */
    private JSONObject command(final String json) throws Exception {
        // Up to 10 tries of 1 s each.
        for (int i = 0; i < 10; i++) {
            peer.publishWith().topic(BASE + "command").qos(MqttQos.AT_LEAST_ONCE)
                    .payload(json.getBytes(StandardCharsets.UTF_8)).send();
            final JSONObject answer = awaitMessage("response", 1_000);
            if (answer != null) {
                return answer;
            }
        }
        throw new AssertionError("No answer to " + json);
    }

    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
