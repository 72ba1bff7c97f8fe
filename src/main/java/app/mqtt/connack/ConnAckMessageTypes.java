package app.mqtt.connack;

import com.hivemq.client.mqtt.mqtt5.message.Mqtt5MessageType;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck;

/**
 * Gives the message type of MQTT connack messages.
 */
public final class ConnAckMessageTypes {

    /**
     * The argument is never read; every connack message reports CONNACK.
     */
    public static Mqtt5MessageType typeOf(final Mqtt5ConnAck connAck) {

        return Mqtt5MessageType.CONNACK;
    }
}
