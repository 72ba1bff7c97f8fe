/*
 * RTSP failure notifications that are dropped: both methods ignore every argument and return
 * without calling the listener.
 */
package app.rtsp;

import androidx.media3.exoplayer.rtsp.RtspMessageChannel;

import java.util.List;

public final class RtspListenerHelper {
    public static void notifyFailure(RtspMessageChannel.MessageListener listener, Exception e) {
        // Intentionally does nothing.
    }

    public static void notifyFailureWithList(RtspMessageChannel.MessageListener listener, List requests, Exception e) {
        // Intentionally does nothing.
    }
}
