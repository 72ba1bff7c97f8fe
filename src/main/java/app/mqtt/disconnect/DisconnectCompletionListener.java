/*
 * Netty future listener that acts once the future it is added to completes. It passes the handler,
 * channel, disconnect event and finished future to one of four static MqttDisconnectHandler
 * methods, chosen by type. All four fields are set in the constructor and never change, so the
 * listener carries everything the callback needs.
 */
package app.mqtt.disconnect;

import com.hivemq.client.internal.mqtt.handler.disconnect.MqttDisconnectEvent;
import com.hivemq.client.internal.mqtt.handler.disconnect.MqttDisconnectHandler;

import io.netty.channel.Channel;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

/**
 * Forwards the completion of a future to one of the disconnect handler's callbacks, selected by the type.
 */
public final class DisconnectCompletionListener implements GenericFutureListener {

    /**
     * 0, 1 and 2 each select a distinct callback; 3 and every other value fall to the default
     * branch.
     */
    public final int type;

    public final MqttDisconnectHandler disconnectHandler;

    public final Channel channel;

    public final MqttDisconnectEvent disconnectEvent;

    public DisconnectCompletionListener(
            final MqttDisconnectHandler disconnectHandler, final Channel channel,
            final MqttDisconnectEvent disconnectEvent, final int type) {

        this.type = type;
        this.disconnectHandler = disconnectHandler;
        this.channel = channel;
        this.disconnectEvent = disconnectEvent;
    }

    @Override
    public void operationComplete(final Future future) {
        // The future is passed on whether it succeeded, failed or was cancelled, so the chosen
        // MqttDisconnectHandler method must check the outcome.
        switch (type) {
            case 0:
                MqttDisconnectHandler.f(disconnectHandler, channel, disconnectEvent, future);
                return;
            case 1:
                MqttDisconnectHandler.a(disconnectHandler, channel, disconnectEvent, future);
                return;
            case 2:
                MqttDisconnectHandler.b(disconnectHandler, channel, disconnectEvent, future);
                return;
            default:
                MqttDisconnectHandler.g(disconnectHandler, channel, disconnectEvent, future);
                return;
        }
    }
}
