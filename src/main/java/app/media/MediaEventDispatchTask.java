/*
 * Runnable that forwards one load event to a static MediaSourceEventListener.EventDispatcher
 * helper. The helper is picked by an integer action code fixed at construction. The constructor
 * stores the dispatcher, listener, LoadEventInfo and MediaLoadData, and run passes all four on
 * unchanged, so the call can be queued on a handler or executor and made later.
 */
package app.media;

import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;
import androidx.media3.exoplayer.source.MediaSourceEventListener;

public final class MediaEventDispatchTask implements Runnable {
    public final int action;
    public final MediaSourceEventListener.EventDispatcher dispatcher;
    public final MediaSourceEventListener listener;
    public final LoadEventInfo info;
    public final MediaLoadData data;

    public MediaEventDispatchTask(MediaSourceEventListener.EventDispatcher dispatcher,
                           MediaSourceEventListener listener,
                           LoadEventInfo info,
                           MediaLoadData data,
                           int action) {
        this.action = action;
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.info = info;
        this.data = data;
    }

    @Override
    public void run() {
        // Action 0 calls c and 1 calls a; every other value, negatives included, falls through to
        // f.
        switch (action) {
            case 0:
                MediaSourceEventListener.EventDispatcher.c(this.dispatcher, this.listener, this.info, this.data);
                break;
            case 1:
                MediaSourceEventListener.EventDispatcher.a(this.dispatcher, this.listener, this.info, this.data);
                break;
            default:
                MediaSourceEventListener.EventDispatcher.f(this.dispatcher, this.listener, this.info, this.data);
                break;
        }
    }
}
