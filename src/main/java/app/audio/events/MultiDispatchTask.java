/*
 * Defers a two-argument call on a target object, so that media renderer and DRM dispatchers, MQTT
 * handlers, a USB mount listener and a music player can all share one Runnable type. The integer
 * code picks the static helper, and run casts the three stored objects to the types that helper
 * takes, so the code and the objects given to the constructor must match. A task holds no other
 * state and makes one call each time it runs.
 */
package app.audio.events;

import android.net.Uri;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import com.hivemq.client.internal.mqtt.handler.disconnect.MqttDisconnectHandler;
import com.hivemq.client.internal.mqtt.handler.subscribe.MqttSubscriptionFlow;
import com.hivemq.client.internal.mqtt.handler.subscribe.MqttSubscriptionHandler;
import com.hivemq.client.internal.mqtt.message.disconnect.MqttDisconnect;
import com.hivemq.client.internal.mqtt.message.subscribe.MqttSubscribe;
import com.hivemq.client.internal.rx.CompletableFlow;

import java.util.List;

import sk.dorvedor.slideshow.MountListener;
import sk.dorvedor.slideshow.enums.UsbMountAction;
import sk.dorvedor.slideshow.music.MusicPlayerImpl;

public final class MultiDispatchTask implements Runnable {
    public final int type;
    public final Object target;
    public final Object firstArg;
    public final Object secondArg;

    /**
     * The arguments are kept in order: the target, then the first and second argument. None of
     * them is checked until run casts them.
     */
    public MultiDispatchTask(Object obj, Object obj2, Object obj3, int rawType) {
        this.type = rawType;
        this.target = obj;
        this.firstArg = obj2;
        this.secondArg = obj3;
    }

    @Override
    public final void run() {
        // Codes 0 to 6 each name one helper. Any other value, such as 7 or -1, falls through to
        // the music player branch, and a wrong code makes the casts throw ClassCastException.
        switch (this.type) {
            case 0:
                // Cases 0 and 3 take the same Format and DecoderReuseEvaluation pair, one for the
                // audio dispatcher and one for the video dispatcher.
                AudioRendererEventListener.EventDispatcher.h((AudioRendererEventListener.EventDispatcher) this.target, (Format) this.firstArg, (DecoderReuseEvaluation) this.secondArg);
                return;
            case 1:
                DrmSessionEventListener.EventDispatcher.c((DrmSessionEventListener.EventDispatcher) this.target, (DrmSessionEventListener) this.firstArg, (Exception) this.secondArg);
                return;
            case 2:
                MediaSourceEventListener.EventDispatcher.e((MediaSourceEventListener.EventDispatcher) this.target, (MediaSourceEventListener) this.firstArg, (MediaLoadData) this.secondArg);
                return;
            case 3:
                VideoRendererEventListener.EventDispatcher.b((VideoRendererEventListener.EventDispatcher) this.target, (Format) this.firstArg, (DecoderReuseEvaluation) this.secondArg);
                return;
            case 4:
                // Cases 4 and 5 pass MQTT objects: a disconnect message with a completion flow,
                // then a subscription flow with its subscribe message.
                MqttDisconnectHandler.e((MqttDisconnectHandler) this.target, (MqttDisconnect) this.firstArg, (CompletableFlow) this.secondArg);
                return;
            case 5:
                MqttSubscriptionHandler.c((MqttSubscriptionHandler) this.target, (MqttSubscriptionFlow) this.firstArg, (MqttSubscribe) this.secondArg);
                return;
            case 6:
                // The second argument is cast to a raw List, so the type of its elements is not
                // checked here.
                MountListener.invokeStorageCallback((MountListener) this.target, (UsbMountAction) this.firstArg, (List) this.secondArg);
                return;
            default:
                // The default branch expects an ExoPlayer and a Uri as its two arguments.
                MusicPlayerImpl.playUri((MusicPlayerImpl) this.target, (ExoPlayer) this.firstArg, (Uri) this.secondArg);
                return;
        }
    }
}
