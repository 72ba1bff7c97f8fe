/*
 * Returns PINGREQ for any ping request argument, null included, because it is never read.
 */
package app.mqtt.ping;

import com.hivemq.client.mqtt.mqtt5.message.Mqtt5MessageType;
import com.hivemq.client.mqtt.mqtt5.message.ping.Mqtt5PingReq;

public final class PingRequestTypes {
    public static Mqtt5MessageType typeOf(
            Mqtt5PingReq val
    ) {
        return Mqtt5MessageType.PINGREQ;
    }
}
