/*
 * Serves as both an ExtractorsFactory and a ProgressiveMediaExtractor.Factory around one untyped
 * delegate. Which method may be called depends on what the delegate holds: a(PlayerId) casts it to
 * ExtractorsFactory, while createExtractors() casts it to Format. Calling the other one throws
 * ClassCastException.
 */
package app.media;

import android.net.Uri;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.analytics.PlayerId;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.ProgressiveMediaExtractor;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;

import java.util.List;
import java.util.Map;

import app.extractor.ExtractorsFromUri;

/**
 * Implements both {@link ExtractorsFactory} and {@link ProgressiveMediaExtractor.Factory}.
 * The wrapped object is an {@link ExtractorsFactory} or a {@link Format}, depending on which
 * method is used.
 */
public final class ProgressiveExtractorFactory implements ExtractorsFactory, ProgressiveMediaExtractor.Factory {
    public final Object delegate;

    public ProgressiveExtractorFactory(Object delegate) {
        this.delegate = delegate;
    }

    public ProgressiveMediaExtractor a(PlayerId playerId) {
        return ProgressiveMediaSource.Factory.a((ExtractorsFactory) delegate,
                playerId);
    }

    @Override
    public Extractor[] createExtractors() {
        return DefaultMediaSourceFactory.a((Format) delegate);
    }

    @Override
    public Extractor[] createExtractors(Uri uri, Map<String, List<String>> responseHeaders) {
        // The URI overload passes this object itself, not the delegate, to ExtractorsFromUri along
        // with the URI and response headers.
        return ExtractorsFromUri.createExtractors(this, uri, responseHeaders);
    }
}
