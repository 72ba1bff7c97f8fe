package app.media;

import android.app.Activity;
import android.content.Intent;

import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

import com.hivemq.client.internal.mqtt.MqttClientConfig;
import com.hivemq.client.internal.mqtt.handler.connect.MqttConnAckFlow;
import com.hivemq.client.internal.mqtt.handler.connect.MqttConnAckSingle;
import com.hivemq.client.internal.mqtt.lifecycle.MqttClientReconnector;

import io.netty.channel.EventLoop;

import java.io.File;

import sk.dorvedor.slideshow.utils.FileCopyUtils;

/**
 * Runnable that performs one of three deferred calls, chosen by {@code type}:
 * <ul>
 *   <li>{@code 0} → MediaSourceEventListener.EventDispatcher.b(dispatcher, listener, mediaPeriodId, data)</li>
 *   <li>{@code 1} → MqttConnAckSingle.d(reconnector, config, connAckFlow, eventLoop)</li>
 *   <li>any other value → FileCopyUtils.handleCopiedFile(activity, intent, file, string)</li>
 * </ul>
 */
public final class MixedDispatchTask implements Runnable {
    /**
     * Chooses both the call and how the four Object fields are cast; a mismatch fails only when
     * run() is called.
     */
    public final int type;
    /**
     * Typed Object so one class can carry arguments for all three calls.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    /**
     * @param first first argument
     * @param second second argument
     * @param third third argument
     * @param fourth fourth argument
     * @param type discriminator (0 / 1 / other)
     */
    public MixedDispatchTask(Object first, Object second, Object third, Object fourth, int type) {
        // The type code must match the argument types given, since the constructor does no
        // checking.
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public void run() {
        // Casts happen here, not in the constructor, so wrong argument types throw
        // ClassCastException from whichever thread runs the task.
        switch (type) {
            case 0:
                // Expects a dispatcher, a listener, a media period id and load data.
                MediaSourceEventListener.EventDispatcher.b(
                        (MediaSourceEventListener.EventDispatcher) first,
                        (MediaSourceEventListener) second,
                        (MediaSource.MediaPeriodId) third,
                        (MediaLoadData) fourth);
                break;
            case 1:
                // Expects a reconnector, a client config, a connack flow and an event loop.
                MqttConnAckSingle.d(
                        (MqttClientReconnector) first,
                        (MqttClientConfig) second,
                        (MqttConnAckFlow) third,
                        (EventLoop) fourth);
                break;
            default:
                // Expects an activity, an intent, a file and a string.
                FileCopyUtils.handleCopiedFile(
                        (Activity) first,
                        (Intent) second,
                        (File) third,
                        (String) fourth);
                break;
        }
    }
}
