/*
 * toRtpFactory ignores the factory it is given and always returns null.
 */
package app.rtsp;

import androidx.media3.exoplayer.rtsp.RtpDataChannel;

public final class RtpFactoryHelper {
    public static RtpDataChannel.Factory toRtpFactory(RtpDataChannel.Factory dataChannelFactory) {
        // No fallback factory is provided.
        return null;
    }
}
