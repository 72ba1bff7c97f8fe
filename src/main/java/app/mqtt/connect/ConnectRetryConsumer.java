/*
 * Fits the BiConsumer shape taken by CompletableFuture.whenComplete, as used by
 * StreamAdapters.whenCompleteAction. It turns that callback into a static MqttConnAckSingle.b()
 * call that also receives the reconnector, client config, CONNACK flow and event loop captured at
 * construction.
 */
package app.mqtt.connect;

import java.util.function.BiConsumer;

/**
 * <p><code>BiConsumer</code> adapter passing the connect result and error to
 * <code>MqttConnAckSingle.b()</code>.</p>
 */
public final class ConnectRetryConsumer implements BiConsumer<Object, Object> {

	public final com.hivemq.client.internal.mqtt.lifecycle.MqttClientReconnector reconnector;
	public final com.hivemq.client.internal.mqtt.MqttClientConfig clientConfig;
	public final com.hivemq.client.internal.mqtt.handler.connect.MqttConnAckFlow connAckFlow;
	public final io.netty.channel.EventLoop eventLoop;

	public ConnectRetryConsumer(
		com.hivemq.client.internal.mqtt.lifecycle.MqttClientReconnector reconnector,
		com.hivemq.client.internal.mqtt.MqttClientConfig clientConfig,
		com.hivemq.client.internal.mqtt.handler.connect.MqttConnAckFlow connAckFlow,
		io.netty.channel.EventLoop eventLoop
	) {
		this.reconnector = reconnector;
		this.clientConfig = clientConfig;
		this.connAckFlow = connAckFlow;
		this.eventLoop = eventLoop;
	}

	@Override
	public void accept(Object connAck, Object error) {
		// whenComplete supplies a result with a null error on success, or a null result with the
		// failure otherwise. The error is cast to Throwable, so a non-Throwable second argument
		// throws ClassCastException before b() runs.
		com.hivemq.client.internal.mqtt.handler.connect.MqttConnAckSingle.b(
			reconnector, clientConfig, connAckFlow, eventLoop,
			connAck,
			(Throwable)error
		);
	}
}
