package app.mqtt.reason;

import com.hivemq.client.mqtt.mqtt5.message.Mqtt5ReasonCode;

/**
 * Helper methods for MQTT reason codes.
 */
public final class ReasonCodeUtils {

    public static boolean isError(final Mqtt5ReasonCode reasonCode) {

        // Codes 0x80 and above are errors: 0x00 gives false, 0x87 gives true.
        return reasonCode.getCode() >= 0x80;
    }
}
