/*
 * Binds an MqttChannelInitializer so that a channel-only Consumer can invoke one of its static
 * helpers. Kind 1 selects c() and every other kind selects b(); both receive the stored
 * initializer followed by the channel.
 */
package app.mqtt.netty;

import java.util.function.Consumer;

/**
 * <p><code>Consumer</code> adapter for <code>MqttChannelInitializer</code> methods, applied to
 * a channel.</p>
 */
public final class ChannelInitializerConsumer implements Consumer<io.netty.channel.Channel> {

	public final com.hivemq.client.internal.mqtt.handler.MqttChannelInitializer initializer;
	public final int kind;

	public ChannelInitializerConsumer(
		com.hivemq.client.internal.mqtt.handler.MqttChannelInitializer initializer, int kind
	) {
		this.kind = kind;
		this.initializer = initializer;
	}

	@Override
	public void accept(io.netty.channel.Channel channel) {
		switch (kind) {
			case 1 -> com.hivemq.client.internal.mqtt.handler.MqttChannelInitializer.c(
					initializer,
					channel
			);
			default -> com.hivemq.client.internal.mqtt.handler.MqttChannelInitializer.b(
					initializer,
					channel
			);
		}
	}
}
