/*
 * Reports DISCONNECT as the message type for any disconnect message, null included, since typeOf
 * never reads its argument. Loading the class reads the default reason code once.
 */
package app.mqtt.disconnect;

import com.hivemq.client.mqtt.mqtt5.message.Mqtt5MessageType;
import com.hivemq.client.mqtt.mqtt5.message.disconnect.Mqtt5Disconnect;
import com.hivemq.client.mqtt.mqtt5.message.disconnect.Mqtt5DisconnectReasonCode;

public final class DisconnectMessageTypes {

    static {
        // force initializing static fields
        //noinspection unused,RedundantSuppression
        Mqtt5DisconnectReasonCode defaultDisconnect = Mqtt5Disconnect.DEFAULT_REASON_CODE;
    }

    public static Mqtt5MessageType typeOf(
            Mqtt5Disconnect val
    ) {
        return Mqtt5MessageType.DISCONNECT;
    }
}
