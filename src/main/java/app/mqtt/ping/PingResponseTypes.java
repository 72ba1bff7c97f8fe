/*
 * Returns PINGRESP for any ping response argument, null included, because it is never read.
 */
package app.mqtt.ping;

import com.hivemq.client.mqtt.mqtt5.message.Mqtt5MessageType;
import com.hivemq.client.mqtt.mqtt5.message.ping.Mqtt5PingResp;

public final class PingResponseTypes {
    public static Mqtt5MessageType typeOf(
            Mqtt5PingResp val
    ) {
        return Mqtt5MessageType.PINGRESP;
    }
}
