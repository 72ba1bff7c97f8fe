/*
 * Fixed answers about a media source: timelineOf always returns null and isSupported always
 * returns true, whatever source is passed.
 */
package app.media;

import androidx.media3.common.Timeline;
import androidx.media3.exoplayer.source.MediaSource;

public final class MediaSourceHelper {
    public static Timeline timelineOf(MediaSource source) {
        // No initial timeline is known.
        return null;
    }

    public static boolean isSupported(MediaSource sample) {
        return true;
    }
}
