/*
 * Packages an audio EventDispatcher and an exception into a Runnable, so the dispatch can be
 * queued and run later. The integer code decides which of two static EventDispatcher helpers
 * receives them.
 */
package app.audio.events;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;

public final class AudioErrorRunnable implements Runnable {
    public final int type;
    public final AudioRendererEventListener.EventDispatcher dispatcher;
    public final Exception exception;

    public AudioErrorRunnable(AudioRendererEventListener.EventDispatcher dispatcher, Exception exception, int rawType) {
        this.type = rawType;
        this.dispatcher = dispatcher;
        this.exception = exception;
    }

    @Override
    public final void run() {
        // Code 0 calls j, and any other code calls a with the same dispatcher and exception.
        switch (this.type) {
            case 0:
                AudioRendererEventListener.EventDispatcher.j(this.dispatcher, this.exception);
                return;
            default:
                AudioRendererEventListener.EventDispatcher eventDispatcher = this.dispatcher;
                AudioRendererEventListener.EventDispatcher.a(eventDispatcher, this.exception);
                return;
        }
    }
}
