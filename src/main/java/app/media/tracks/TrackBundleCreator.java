/*
 * Bundleable.Creator that rebuilds one of two DefaultTrackSelector types from a Bundle, chosen by
 * the kind stored at construction.
 */
package app.media.tracks;

import android.os.Bundle;

import androidx.media3.common.Bundleable;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

public final class TrackBundleCreator implements Bundleable.Creator {
    /**
     * The discriminator: 0 means {@link DefaultTrackSelector.Parameters},
     * any other value means {@link DefaultTrackSelector.SelectionOverride}.
     */
    public final int kind;

    public TrackBundleCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public Bundleable fromBundle(Bundle bundle) {
        // Only 0 is special-cased, so any nonzero kind, negative included, goes to
        // SelectionOverride.a, and the bundle is passed on unchanged.
        switch (kind) {
            case 0:
                return DefaultTrackSelector.Parameters.a(bundle);
            default:
                return DefaultTrackSelector.SelectionOverride.a(bundle);
        }
    }
}
