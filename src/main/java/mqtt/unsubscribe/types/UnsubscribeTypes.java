/*
 * Returns the MQTT 5 message type for an UNSUBSCRIBE message. The result is a constant that does
 * not depend on the argument, even when it is null.
 */
package mqtt.unsubscribe.types;

import com.hivemq.client.mqtt.mqtt5.message.Mqtt5MessageType;
import com.hivemq.client.mqtt.mqtt5.message.unsubscribe.Mqtt5Unsubscribe;

public final class UnsubscribeTypes {
    public static Mqtt5MessageType getMessageType(Mqtt5Unsubscribe mqtt5Unsubscribe) {
        return Mqtt5MessageType.UNSUBSCRIBE;
    }
}
