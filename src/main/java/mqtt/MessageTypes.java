/*
 * Maps a subscribe packet to Mqtt5MessageType.SUBSCRIBE without reading it, so even null yields
 * SUBSCRIBE.
 */
package mqtt;

import com.hivemq.client.mqtt.mqtt5.message.Mqtt5MessageType;
import com.hivemq.client.mqtt.mqtt5.message.subscribe.Mqtt5Subscribe;

public final class MessageTypes {
    public static Mqtt5MessageType subscribeType(Mqtt5Subscribe subPacket) {
        return Mqtt5MessageType.SUBSCRIBE;
    }
}
