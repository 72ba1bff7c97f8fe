/*
 * Supplies simple-authentication builders. Each call returns a new MqttSimpleAuthBuilder.Default,
 * typed as the public Mqtt5SimpleAuthBuilder interface.
 */
package app.mqtt.auth;

import com.hivemq.client.internal.mqtt.message.auth.MqttSimpleAuthBuilder;
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5SimpleAuthBuilder;

/**
 * Creates builders for simple MQTT authentication.
 */
public final class SimpleAuthBuilders {

    public static Mqtt5SimpleAuthBuilder newSimpleAuthBuilder() {

        return new MqttSimpleAuthBuilder.Default();
    }
}
