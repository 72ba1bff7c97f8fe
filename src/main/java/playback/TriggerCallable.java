/*
 * Callable that either reports whether the stored ExoPlayer is playing or builds a script context
 * from the stored string, chosen by mode.
 */
package playback;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.concurrent.Callable;

import sk.dorvedor.slideshow.triggers.TriggerProcessor;

public final class TriggerCallable implements Callable {
    public final Object value;
    public final int mode;

    public TriggerCallable(Object value, int mode) {
        this.mode = mode;
        this.value = value;
    }

    @Override
    public final Object call() {
        switch (mode) {
            case 0:
                // The boolean is autoboxed to Boolean to fit Callable's Object result.
                return ((ExoPlayer) value).isPlaying();
            default:
                return TriggerProcessor.initScriptContext((String) value);
        }
    }
}
