/*
 * Creates MQTT client builders and reads a client's state. Each newClientBuilder call returns a
 * new MqttRxClientBuilderBase.Choose.
 */
package app.mqtt.client;

import com.hivemq.client.internal.mqtt.MqttRxClientBuilderBase;
import com.hivemq.client.mqtt.MqttClient;
import com.hivemq.client.mqtt.MqttClientBuilder;
import com.hivemq.client.mqtt.MqttClientState;

/**
 * Helper methods for the MQTT client.
 */
public final class MqttClientUtils {

    public static MqttClientBuilder newClientBuilder() {

        return new MqttRxClientBuilderBase.Choose();
    }

    public static MqttClientState stateOf(final MqttClient client) {

        // The state is read through the client's config; a null client throws
        // NullPointerException.
        return client.getConfig().getState();
    }
}
