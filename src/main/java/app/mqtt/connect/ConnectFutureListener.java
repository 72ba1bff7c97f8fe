/*
 * Holds the event loop, client config, CONNECT message and CONNACK flow captured at construction,
 * so that when the Netty future it is registered on completes, all four reach
 * MqttConnAckSingle.a() together with that future. The listener keeps no other state and returns
 * nothing.
 */
package app.mqtt.connect;

import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

/**
 * <p><code>GenericFutureListener</code> adapter passing the completed future to
 * <code>MqttConnAckSingle.a()</code>.</p>
 */
public final class ConnectFutureListener implements GenericFutureListener<Future<Void>> {

	public final io.netty.channel.EventLoop eventLoop;
	public final com.hivemq.client.internal.mqtt.MqttClientConfig clientConfig;
	public final com.hivemq.client.internal.mqtt.message.connect.MqttConnect connect;
	public final com.hivemq.client.internal.mqtt.handler.connect.MqttConnAckFlow connAckFlow;

	/**
	 * The event loop comes last here but is passed first to a(), so reordering parameters requires
	 * matching changes at every construction site.
	 */
	public ConnectFutureListener(
		com.hivemq.client.internal.mqtt.MqttClientConfig clientConfig,
		com.hivemq.client.internal.mqtt.message.connect.MqttConnect connect,
		com.hivemq.client.internal.mqtt.handler.connect.MqttConnAckFlow connAckFlow,
		io.netty.channel.EventLoop eventLoop
	) {
		this.eventLoop = eventLoop;
		this.clientConfig = clientConfig;
		this.connect = connect;
		this.connAckFlow = connAckFlow;
	}

	@Override
	public void operationComplete(Future<Void> typedFuture) {
		// The future may have succeeded or failed; this method does not check the outcome itself
		// and forwards it unchanged.
		com.hivemq.client.internal.mqtt.handler.connect.MqttConnAckSingle.a(
				eventLoop, clientConfig, connect, connAckFlow, typedFuture
		);
	}
}
