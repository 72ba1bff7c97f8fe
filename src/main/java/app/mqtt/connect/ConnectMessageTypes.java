package app.mqtt.connect;

import com.hivemq.client.mqtt.mqtt5.message.Mqtt5MessageType;
import com.hivemq.client.mqtt.mqtt5.message.connect.Mqtt5Connect;

/**
 * Gives the message type of MQTT connect messages.
 */
public final class ConnectMessageTypes {

    /**
     * The argument is never read; every connect message reports CONNECT.
     */
    public static Mqtt5MessageType typeOf(final Mqtt5Connect connect) {

        return Mqtt5MessageType.CONNECT;
    }
}
