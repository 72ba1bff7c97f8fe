package sk.dorvedor.slideshow.mqtt;

import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttGlobalPublishFilter;
import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt3.Mqtt3AsyncClient;
import com.hivemq.client.mqtt.mqtt3.Mqtt3ClientBuilder;
import com.hivemq.client.mqtt.mqtt3.message.publish.Mqtt3Publish;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * MQTT remote management. Connects to MQTT_SERVER_ADDRESS ("host" or "host:port") and, under
 * "&lt;MQTT_TOPIC_PREFIX&gt;/&lt;device&gt;/" (device = DEVICE_TOKEN, or the Android device id when it is
 * empty), publishes "deviceInfo" and "statistics", and runs the API commands received on
 * "command" ({"operation": ..., "params": {...}}), answering on "response" the way /ajax/ does.
 */
public class MqttService {

    private static final Logger LOG = LoggerFactory.getLogger(MqttService.class);

    /**
     * Both fields are written only in synchronized start and stop. Readers copy client into a
     * local first, so a concurrent stop can't null it between the check and its use.
     */
    private static Mqtt3AsyncClient client;
    private static String topicBase;

    private MqttService() {
    }

    /**
     * (Re)connects when a server address is set; the client reconnects by itself after failures.
     */
    public static synchronized void start() {
        // Stopping first means a restart never leaves two clients running with the same
        // identifier.
        stop();
        String address = UserSettings.MQTT_SERVER_ADDRESS.getString();
        if (address == null || address.trim().isEmpty()) {
            return;
        }
        address = address.trim();
        if (address.contains("://")) {
            address = address.substring(address.indexOf("://") + 3);
        }
        final String token = UserSettings.DEVICE_TOKEN.getString();
        final String device = token != null && !token.isEmpty() ? token : ContextHolder.getDeviceId();
        // Example: prefix "slideshow" and token "abc" give "slideshow/abc/".
        topicBase = UserSettings.MQTT_TOPIC_PREFIX.getString() + "/" + device + "/";

        // The text after the last colon is the port, e.g. "broker.local:1883" gives host
        // "broker.local" and port 1883. With no colon, or one only at the start, the library's
        // default port applies.
        final int colon = address.lastIndexOf(':');
        final Mqtt3ClientBuilder builder = MqttClient.builder().useMqttVersion3()
                .identifier("slideshow-" + device)
                .serverHost(colon > 0 ? address.substring(0, colon) : address)
                .automaticReconnectWithDefaultConfig()
                // Subscribing on every connect also restores the subscription after a reconnect.
                .addConnectedListener(context -> subscribe());
        if (colon > 0) {
            builder.serverPort(Integer.parseInt(address.substring(colon + 1)));
        }
        if (UserSettings.MQTT_REQUIRE_TLS.getBoolean()) {
            builder.sslWithDefaultConfig();
        }
        if (UserSettings.MQTT_USE_WEBSOCKETS.getBoolean()) {
            builder.webSocketWithDefaultConfig();
        }
        final String username = UserSettings.MQTT_USERNAME.getString();
        // Credentials are sent only when a username is set; a missing password is sent as empty.
        if (username != null && !username.isEmpty()) {
            final String password = UserSettings.MQTT_PASSWORD.getString();
            builder.simpleAuth().username(username)
                    .password(password != null ? password.getBytes(StandardCharsets.UTF_8) : new byte[0])
                    .applySimpleAuth();
        }
        client = builder.buildAsync();
        // The handler is registered before connecting, so messages on the subscribed topic are
        // handled from the first connection on.
        client.publishes(MqttGlobalPublishFilter.SUBSCRIBED, MqttService::processCommand);
        LOG.info("Connecting to MQTT server {}", address);
        // With a clean session the broker drops the subscription on every disconnect, which is why
        // the connected listener subscribes again. A failed first connect is only logged.
        client.connectWith().cleanSession(true).send().whenComplete((connAck, error) -> {
            if (error != null) {
                LOG.warn("Can't connect to MQTT server: {}", error.toString());
            }
        });
    }

    public static synchronized void stop() {
        if (client != null) {
            // The disconnect is not awaited; publish and subscribe see a null client at once.
            client.disconnect();
            client = null;
        }
    }

    /**
     * @return MqttClientState name, e.g. CONNECTED or DISCONNECTED_RECONNECT
     */
    public static String getState() {
        final Mqtt3AsyncClient current = client;
        // Gives "DISCONNECTED" when the client was never started or has been stopped.
        return current != null ? current.getState().name() : "DISCONNECTED";
    }

    /**
     * Publishes the device info (API operation "deviceinfo") on "deviceInfo".
     */
    public static void sendDeviceInfo() {
        try {
            publish("deviceInfo", PlatformDependentFactory.getApiService()
                    .process("deviceinfo", Collections.emptyMap(), true).toString());
        } catch (Exception e) {
            LOG.warn("Can't send device info over MQTT", e);
        }
    }

    /**
     * Publishes play statistics (JSON) on "statistics".
     */
    public static void sendStatistics(final String statistics) {
        // Statistics are dropped without notice while MQTT is not started.
        publish("statistics", statistics);
    }

    /**
     * Publishes a message on the topic "&lt;prefix&gt;/&lt;device&gt;/&lt;subTopic&gt;"; does nothing when MQTT is not
     * started.
     */
    private static void publish(final String subTopic, final String payload) {
        final Mqtt3AsyncClient current = client;
        if (current == null) {
            return;
        }
        // Sent with QoS 1, so a receiver may get the same message more than once.
        current.publishWith().topic(topicBase + subTopic).qos(MqttQos.AT_LEAST_ONCE)
                .payload(payload.getBytes(StandardCharsets.UTF_8)).send()
                .whenComplete((publish, error) -> {
                    if (error != null) {
                        LOG.warn("Can't publish MQTT message to {}: {}", subTopic, error.toString());
                    }
                });
    }

    private static void subscribe() {
        final Mqtt3AsyncClient current = client;
        if (current != null) {
            current.subscribeWith().topicFilter(topicBase + "command").qos(MqttQos.AT_LEAST_ONCE).send();
        }
    }

    private static void processCommand(final Mqtt3Publish message) {
        final Map<String, Object> response = new HashMap<>();
        try {
            // The payload must be a UTF-8 JSON object. A parse error, a missing "operation" or a
            // failing operation all end in a response with success false.
            final JSONObject command = new JSONObject(new String(message.getPayloadAsBytes(), StandardCharsets.UTF_8));
            final Map<String, String> params = new HashMap<>();
            final JSONObject jsonParams = command.optJSONObject("params");
            if (jsonParams != null) {
                for (Iterator<String> keys = jsonParams.keys(); keys.hasNext(); ) {
                    final String key = keys.next();
                    params.put(key, jsonParams.getString(key));
                }
            }
            LOG.info("MQTT command {}", command.getString("operation"));
            response.put("result", PlatformDependentFactory.getApiService()
                    .process(command.getString("operation"), params, true));
            response.put("success", true);
        } catch (Exception e) {
            LOG.warn("Can't process MQTT command", e);
            response.put("success", false);
            response.put("errorMessage", e.getMessage());
        }
        // A response is published for every command, whether it succeeded or failed.
        publish("response", new JSONObject(response).toString());
    }
}
