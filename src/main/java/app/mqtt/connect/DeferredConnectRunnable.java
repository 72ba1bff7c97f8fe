/*
 * Defers one of two static calls until run() is invoked, holding their five arguments as untyped
 * fields. Kind 0 casts them in order for MqttConnAckSingle.c(). Any other kind treats them as two
 * input/output stream pairs plus a UDT client for TunnelHttpServer.runUdtToSocketCopy().
 */
package app.mqtt.connect;

/**
 * <p><code>Runnable</code> that, depending on <code>kind</code>, calls
 * <code>MqttConnAckSingle.c()</code> or copies streams through <code>TunnelHttpServer</code>.</p>
 */
public final class DeferredConnectRunnable implements Runnable {

	/**
	 * What first through fifth mean depends on kind. Each is cast only when run() executes, so a
	 * mismatched type surfaces there as ClassCastException, not at construction.
	 */
	public final Object first;
	public final Object second;
	public final Object third;
	public final Object fourth;
	public final Object fifth;
	public final int kind;

	public DeferredConnectRunnable(
		Object first, Object second, Object third, Object fourth, Object fifth, int kind
	) {
		this.kind = kind;
		this.first = first;
		this.second = second;
		this.third = third;
		this.fourth = fourth;
		this.fifth = fifth;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0 -> com.hivemq.client.internal.mqtt.handler.connect.MqttConnAckSingle.c(
				(com.hivemq.client.internal.mqtt.MqttClientConfig)first,
				(com.hivemq.client.mqtt.exceptions.ConnectionFailedException)second,
				(com.hivemq.client.internal.mqtt.message.connect.MqttConnect)third,
				(com.hivemq.client.internal.mqtt.handler.connect.MqttConnAckFlow)fourth,
				(io.netty.channel.EventLoop)fifth
			);
			default -> sk.dorvedor.slideshow.communication.TunnelHttpServer.runUdtToSocketCopy(
				(java.io.InputStream)first,
				(java.io.OutputStream)second,
				(java.io.InputStream)third,
				(java.io.OutputStream)fourth,
				(udt.UDTClient)fifth
			);
		}
	}
}
