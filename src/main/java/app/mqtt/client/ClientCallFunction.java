package app.mqtt.client;

import java.util.function.Function;

/**
 * <p><code>Function</code> that, depending on <code>kind</code>, publishes or subscribes through
 * an <code>MqttBlockingClient</code>, or casts an <code>OSCPacketListener</code> to
 * <code>OSCPacketDispatcher</code> through the given class.</p>
 */
public final class ClientCallFunction implements Function<Object, Object> {

	public final int kind;
	/**
	 * Its runtime type depends on kind: an MqttBlockingClient for 0 and 1, and a Class of
	 * OSCPacketDispatcher for any other kind.
	 */
	public final Object client;

	public ClientCallFunction(Object client, int kind) {
		this.kind = kind;
		this.client = client;
	}

	@Override
	public Object apply(Object param) {
		return switch (kind) {
			case 0 -> ((com.hivemq.client.internal.mqtt.MqttBlockingClient)client).publish(
					(com.hivemq.client.internal.mqtt.message.publish.MqttPublish)param
			);
			case 1 -> ((com.hivemq.client.internal.mqtt.MqttBlockingClient)client).subscribe(
					(com.hivemq.client.internal.mqtt.message.subscribe.MqttSubscribe)param
			);
			// Class.cast throws ClassCastException when the listener is not a dispatcher, and
			// returns null for a null listener.
			default -> ((Class<com.illposed.osc.OSCPacketDispatcher>)client).cast(
					(com.illposed.osc.OSCPacketListener)param
			);
		};
	}
}
