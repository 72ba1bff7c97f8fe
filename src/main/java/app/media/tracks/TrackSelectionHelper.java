/*
 * Static track-selection hooks that take no action: the three notification methods return
 * immediately, and shouldDiscardChunk always returns false whatever the position or chunk list.
 */
package app.media.tracks;

import androidx.media3.exoplayer.source.chunk.Chunk;
import androidx.media3.exoplayer.trackselection.ExoTrackSelection;

import java.util.List;

public final class TrackSelectionHelper {
    public static void onSelected(ExoTrackSelection selection) {
        // No-op.
    }

    public static void onEnabledChanged(ExoTrackSelection selection, boolean enabled) {
        // No-op.
    }

    public static void onDeselected(ExoTrackSelection selection) {
        // No-op.
    }

    public static boolean shouldDiscardChunk(ExoTrackSelection selection, long positionUs, Chunk chunk, List mediaChunks) {
        return false;
    }
}
