/*
 * Returns PUBLISH for any publish message, null included, since the argument is never read.
 * Loading the class also reads the default QoS once in its static block.
 */
package app.mqtt.publish;

import com.hivemq.client.mqtt.datatypes.MqttQos;
import com.hivemq.client.mqtt.mqtt5.message.Mqtt5MessageType;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

public final class PublishMessageTypes {

    static {
        // force initializing static fields
        //noinspection unused,RedundantSuppression
        MqttQos defaultQos = Mqtt5Publish.DEFAULT_QOS;
    }

    public static Mqtt5MessageType typeOf(
            Mqtt5Publish val
    ) {
        return Mqtt5MessageType.PUBLISH;
    }
}
