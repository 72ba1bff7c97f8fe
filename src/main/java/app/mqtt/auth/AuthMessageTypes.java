package app.mqtt.auth;

import com.hivemq.client.mqtt.mqtt5.message.Mqtt5MessageType;
import com.hivemq.client.mqtt.mqtt5.message.auth.Mqtt5Auth;

/**
 * Gives the message type of MQTT auth messages.
 */
public final class AuthMessageTypes {

    /**
     * The argument is never read; every auth message reports AUTH.
     */
    public static Mqtt5MessageType typeOf(final Mqtt5Auth auth) {

        return Mqtt5MessageType.AUTH;
    }
}
