/*
 * Static metadata-entry helpers: the format and byte converters return null for any entry, null
 * included, and populateMetadata leaves the builder untouched, so callers must handle null
 * results.
 */
package app.media.metadata;

import androidx.media3.common.Format;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;

/**
 * No-op defaults for {@link Metadata.Entry}.
 */
public final class MetadataEntryConverters {

    public static Format entryToFormat(Metadata.Entry entry) {
        return null;
    }

    public static void populateMetadata(Metadata.Entry entry,
                                        MediaMetadata.Builder builder) {
    }

    public static byte[] entryToBytes(Metadata.Entry entry) {
        return null;
    }
}
