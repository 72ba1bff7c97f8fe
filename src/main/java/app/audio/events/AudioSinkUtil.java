/*
 * Offers a static method that takes an AudioSink and a time and uses neither.
 */
package app.audio.events;

import androidx.media3.exoplayer.audio.AudioSink;

public final class AudioSinkUtil {

    public static void ignoreSinkOffset(AudioSink sink, long timeUs) {
        // Intentionally does nothing.
    }
}
