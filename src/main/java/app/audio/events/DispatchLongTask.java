/*
 * Stores a target object and a long and, when run, hands them to one of two static helpers: one on
 * an audio EventDispatcher or one on an MQTT client config.
 */
package app.audio.events;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;

import com.hivemq.client.internal.mqtt.MqttClientConfig;

public final class DispatchLongTask implements Runnable {
    public final int type;
    public final Object target;
    public final long value;

    public DispatchLongTask(Object obj, long j, int rawType) {
        this.type = rawType;
        this.target = obj;
        this.value = j;
    }

    @Override
    public final void run() {
        // Code 0 casts the target to an audio EventDispatcher, and any other code casts it to
        // MqttClientConfig. A target that does not match its code throws ClassCastException here.
        switch (this.type) {
            case 0:
                AudioRendererEventListener.EventDispatcher.g((AudioRendererEventListener.EventDispatcher) this.target, this.value);
                return;
            default:
                MqttClientConfig.a((MqttClientConfig) this.target, this.value);
                return;
        }
    }
}
