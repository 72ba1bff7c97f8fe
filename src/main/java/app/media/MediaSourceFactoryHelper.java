package app.media;

import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.CmcdConfiguration;

public final class MediaSourceFactoryHelper {
    /**
     * Returns the same instance, so setting CMCD here changes nothing.
     */
    public static MediaSource.Factory withCmcd(MediaSource.Factory factory, CmcdConfiguration.Factory cmcdFactory) {
        // The CMCD configuration is ignored; the factory is returned unchanged.
        return factory;
    }
}
