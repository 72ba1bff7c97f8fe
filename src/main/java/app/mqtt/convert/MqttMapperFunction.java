package app.mqtt.convert;

import app.result.VoidResultMapper;

import java.util.function.Function;

/**
 * <p><code>Function</code> that maps MQTT 3 exceptions, wraps MQTT 5 publishes as MQTT 3
 * views, or maps a <code>Void</code> result, depending on <code>kind</code>.</p>
 */
public final class MqttMapperFunction implements Function {

	public final int kind;

	public MqttMapperFunction(int kind) {
		this.kind = kind;
	}

	@Override
	public Object apply(Object param) {
		// The argument must match the kind: a Throwable for 0, an Mqtt5Publish for 1, and a Void
		// for anything else.
		return switch (kind) {
			case 0 -> com.hivemq.client.internal.mqtt.exceptions.mqtt3.Mqtt3ExceptionFactory.map(
					(Throwable)param
			);
			case 1 -> com.hivemq.client.internal.mqtt.message.publish.mqtt3.Mqtt3PublishView.of(
					(com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish)param
			);
			default -> VoidResultMapper.map((Void)param);
		};
	}
}
