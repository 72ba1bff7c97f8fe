/*
 * Routes a two-argument callback to one of two static helpers chosen by kind, giving the two
 * Object parameters a different meaning in each branch.
 */
package app.mqtt.netty;

import java.util.function.BiConsumer;

import java.util.List;

/**
 * <p><code>BiConsumer</code> adapter for <code>MqttChannelInitializer.a()</code> and
 * <code>MqttSubscriptionHandler.b()</code> methods, selected by <code>kind</code>.</p>
 */
public final class ChannelErrorConsumer implements BiConsumer<Object, Object> {

	public final io.netty.channel.ChannelInboundHandlerAdapter handler;
	public final int kind;

	public ChannelErrorConsumer(io.netty.channel.ChannelInboundHandlerAdapter handler, int kind) {
		this.kind = kind;
		this.handler = handler;
	}

	@Override
	public void accept(Object channel, Object list) {
		// Kinds 1 and 2 read the arguments as a Channel and a Throwable for
		// MqttChannelInitializer.a(). Every other kind, including 0, reads them as an Integer and
		// a List for MqttSubscriptionHandler.b(). The handler field is cast to the class matching
		// the chosen branch, so it must be that type.
		switch (kind) {
			case 1 -> com.hivemq.client.internal.mqtt.handler.MqttChannelInitializer.a(
					(com.hivemq.client.internal.mqtt.handler.MqttChannelInitializer)handler,
					(io.netty.channel.Channel)channel,
					(Throwable)list
			);
			case 2 -> com.hivemq.client.internal.mqtt.handler.MqttChannelInitializer.a(
					(com.hivemq.client.internal.mqtt.handler.MqttChannelInitializer)handler,
					(io.netty.channel.Channel)channel,
					(Throwable)list
			);
			default -> com.hivemq.client.internal.mqtt.handler.subscribe.MqttSubscriptionHandler.b(
					(com.hivemq.client.internal.mqtt.handler.subscribe.MqttSubscriptionHandler)handler,
					(Integer)channel,
					(List)list
			);
		}
	}
}
