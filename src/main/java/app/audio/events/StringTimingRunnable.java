/*
 * Defers a call that carries a string and two longs to either an audio or a video renderer
 * EventDispatcher, chosen by the integer code, so the call can be posted and run later.
 */
package app.audio.events;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

public final class StringTimingRunnable implements Runnable {
    public final int type;
    public final Object target;
    public final String text;
    public final long firstValue;
    public final long secondValue;

    public StringTimingRunnable(Object obj, String str, long j, long j2, int rawType) {
        this.type = rawType;
        this.target = obj;
        this.text = str;
        this.firstValue = j;
        this.secondValue = j2;
    }

    @Override
    public final void run() {
        // Code 0 treats the target as the audio dispatcher, and any other code as the video
        // dispatcher. Both helpers receive the longs in stored order, firstValue first and then
        // secondValue.
        switch (this.type) {
            case 0:
                AudioRendererEventListener.EventDispatcher.b((AudioRendererEventListener.EventDispatcher) this.target, this.text, this.firstValue, this.secondValue);
                return;
            default:
                VideoRendererEventListener.EventDispatcher.a((VideoRendererEventListener.EventDispatcher) this.target, this.text, this.firstValue, this.secondValue);
                return;
        }
    }
}
