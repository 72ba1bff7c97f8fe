/*
 * Holds one deprecated static method that takes an audio listener and a Format and uses neither.
 */
package app.audio.events;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;

public final class DeprecatedAudioEvents {

    @Deprecated
    public static void deprecatedNoOp(AudioRendererEventListener listener, Format format) {
        // Intentionally does nothing.
    }
}
