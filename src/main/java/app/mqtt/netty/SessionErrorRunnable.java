/*
 * Packages an MqttSession and an error so the call can run later as a Runnable. It passes both to
 * MqttSession.a() when kind is 0, or to MqttSession.b() for any other kind.
 */
package app.mqtt.netty;

/**
 * <p><code>Runnable</code> passing an error to <code>MqttSession.a()</code> or
 * <code>MqttSession.b()</code>, depending on <code>kind</code>.</p>
 */
public final class SessionErrorRunnable implements Runnable {

	public final com.hivemq.client.internal.mqtt.handler.MqttSession session;
	public final Throwable error;
	public final int kind;

	public SessionErrorRunnable(
		com.hivemq.client.internal.mqtt.handler.MqttSession session, Throwable error, int kind
	) {
		this.kind = kind;
		this.session = session;
		this.error = error;
	}

	@Override
	public void run() {
		switch (kind) {
			case 0 -> com.hivemq.client.internal.mqtt.handler.MqttSession.a(session, error);
			default -> com.hivemq.client.internal.mqtt.handler.MqttSession.b(session, error);
		}
	}
}
