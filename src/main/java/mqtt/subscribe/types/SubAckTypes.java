/*
 * Reports the MQTT 5 message type of a SUBACK message. The argument is never read, so any value,
 * null included, gives SUBACK.
 */
package mqtt.subscribe.types;

import com.hivemq.client.mqtt.mqtt5.message.Mqtt5MessageType;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.suback.Mqtt5SubAck;

public final class SubAckTypes {
    public static Mqtt5MessageType getMessageType(Mqtt5SubAck mqtt5SubAck) {
        return Mqtt5MessageType.SUBACK;
    }
}
