/*
 * Defers a call on an audio EventDispatcher that carries a DecoderCounters object, so the call can
 * be posted to a handler or executor and run later. The code given at construction picks which of
 * two static EventDispatcher helpers run calls.
 */
package app.audio.events;

import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;

public final class AudioCountersRunnable implements Runnable {
    public final int type;
    public final AudioRendererEventListener.EventDispatcher dispatcher;
    public final DecoderCounters counters;

    public AudioCountersRunnable(AudioRendererEventListener.EventDispatcher dispatcher, DecoderCounters counters, int rawType) {
        this.type = rawType;
        this.dispatcher = dispatcher;
        this.counters = counters;
    }

    @Override
    public final void run() {
        // Code 0 selects helper c, and every other code selects helper f.
        switch (this.type) {
            case 0:
                AudioRendererEventListener.EventDispatcher.c(this.dispatcher, this.counters);
                return;
            default:
                AudioRendererEventListener.EventDispatcher.f(this.dispatcher, this.counters);
                return;
        }
    }
}
