/*
 * Implements nine callback interfaces from the media player, extractor, reactive and MQTT client
 * libraries in one class, and the kind fixed at construction picks which library call each
 * switching method makes. Most methods switch on kind with a few explicit cases and a default
 * branch that catches every other value. invoke, release and createTracker ignore kind altogether.
 * Kind numbers are shared across methods, so one value means different things per interface: 3
 * picks keys restored in accept but falls to the default everywhere else. Callers must choose kind
 * to suit the interface they use the instance through.
 */
package app.media.factory;

import android.net.Uri;
import android.os.Bundle;

import androidx.media3.common.Bundleable;
import androidx.media3.common.FlagSet;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.Consumer;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.drm.DrmSessionManager;
import androidx.media3.exoplayer.hls.HlsDataSourceFactory;
import androidx.media3.exoplayer.hls.playlist.DefaultHlsPlaylistTracker;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistParserFactory;
import androidx.media3.exoplayer.hls.playlist.HlsPlaylistTracker;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.amr.AmrExtractor;
import androidx.media3.extractor.flac.FlacExtractor;
import androidx.media3.extractor.flv.FlvExtractor;
import androidx.media3.extractor.metadata.id3.Id3Decoder;
import androidx.media3.extractor.mkv.MatroskaExtractor;
import androidx.media3.extractor.mp3.Mp3Extractor;
import androidx.media3.extractor.mp4.FragmentedMp4Extractor;
import androidx.media3.extractor.mp4.Mp4Extractor;
import androidx.media3.extractor.ogg.OggExtractor;
import androidx.media3.extractor.ts.Ac3Extractor;
import androidx.media3.extractor.ts.Ac4Extractor;
import androidx.media3.extractor.ts.AdtsExtractor;
import androidx.media3.extractor.ts.PsExtractor;
import androidx.media3.extractor.ts.TsExtractor;
import androidx.media3.extractor.wav.WavExtractor;

import com.hivemq.client.internal.mqtt.exceptions.mqtt3.Mqtt3ExceptionFactory;
import com.hivemq.client.internal.mqtt.message.connect.connack.mqtt3.Mqtt3ConnAckView;
import com.hivemq.client.internal.mqtt.util.MqttChecks;
import com.hivemq.client.mqtt.mqtt5.message.connect.connack.Mqtt5ConnAck;
import com.hivemq.client.mqtt.mqtt5.message.publish.Mqtt5Publish;

import io.reactivex.functions.Function;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import drm.PlayerResources;

import extractors.ExtractorsFromUri;

/**
 * Shared implementation of several media and MQTT callbacks; kind selects what each method does.
 */
public final class MultiFactory
    implements
        Bundleable.Creator,
        ListenerSet.IterationFinishedEvent,
        Consumer,
        DrmSessionManager.DrmSessionReference,
        HlsPlaylistTracker.Factory,
        DefaultExtractorsFactory.ExtensionLoader.ConstructorSupplier,
        ExtractorsFactory,
        Id3Decoder.FramePredicate,
        Function
{
    /**
     * Fixed at construction. Each switching method compares it only against its own case list, and
     * nothing rejects a value that matches no case.
     */
    public final int kind;

    public MultiFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean evaluate(int majorVersion, int id0, int id1, int id2, int id3) {
        // Kind 14 uses the Id3Decoder predicate; any other kind, such as 16, uses the Mp3Extractor
        // one.
        return switch (this.kind) {
            case 14 -> Id3Decoder.a(majorVersion, id0, id1, id2, id3);
            default -> Mp3Extractor.b(majorVersion, id0, id1, id2, id3);
        };
    }

    @Override
    public final void accept(Object dispatcher) {
        // The argument must be a DRM event dispatcher or the cast throws. Kind 3 reports keys
        // restored, 4 reports keys removed, and any other value reports keys loaded.
        switch (this.kind) {
            case 3 -> ((DrmSessionEventListener.EventDispatcher) dispatcher).drmKeysRestored();
            case 4 -> ((DrmSessionEventListener.EventDispatcher) dispatcher).drmKeysRemoved();
            default -> ((DrmSessionEventListener.EventDispatcher) dispatcher).drmKeysLoaded();
        }
    }

    @Override
    public final Object apply(Object value) {
        // The input type must match the branch: kind 27 expects a publish message, 28 a Throwable,
        // and the default an MQTT 5 ConnAck passed to Mqtt3ConnAckView.of.
        return switch (this.kind) {
            case 27 -> MqttChecks.publish((Mqtt5Publish) value);
            case 28 -> Mqtt3ExceptionFactory.map((Throwable) value);
            default -> Mqtt3ConnAckView.of((Mqtt5ConnAck) value);
        };
    }

    @Override
    public final Constructor getConstructor() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Reflective exceptions from the chosen DefaultExtractorsFactory call reach the caller
        // unchanged. Kind 8 takes one call and every other kind takes the other.
        return switch (this.kind) {
            case 8 -> DefaultExtractorsFactory.a();
            default -> DefaultExtractorsFactory.b();
        };
    }

    @Override
    public final Extractor[] createExtractors() {
        // Each listed kind returns one format's extractors. Unlisted kinds, including 14 and 17,
        // fall through to WavExtractor.a().
        return switch (this.kind) {
            case 10 -> ExtractorsFromUri.createExtractors();
            case 11 -> AmrExtractor.a();
            case 12 -> FlacExtractor.a();
            case 13 -> FlvExtractor.a();
            case 15 -> MatroskaExtractor.a();
            case 16 -> Mp3Extractor.a();
            case 18 -> FragmentedMp4Extractor.a();
            case 19 -> Mp4Extractor.a();
            case 20 -> OggExtractor.a();
            case 21 -> Ac3Extractor.a();
            case 22 -> Ac4Extractor.a();
            case 23 -> AdtsExtractor.a();
            case 24 -> PsExtractor.a();
            case 25 -> TsExtractor.a();
            default -> WavExtractor.a();
        };
    }

    @Override
    public final Extractor[] createExtractors(Uri uri, Map map) {
        // Every branch makes the same call with this factory, the uri and the map. The only
        // argument that varies with kind is the factory passed in.
        return switch (this.kind) {
            case 10 -> ExtractorsFromUri.createExtractorsForUri(this, uri, map);
            case 11 -> ExtractorsFromUri.createExtractorsForUri(this, uri, map);
            case 12 -> ExtractorsFromUri.createExtractorsForUri(this, uri, map);
            case 13 -> ExtractorsFromUri.createExtractorsForUri(this, uri, map);
            case 15 -> ExtractorsFromUri.createExtractorsForUri(this, uri, map);
            case 16 -> ExtractorsFromUri.createExtractorsForUri(this, uri, map);
            case 18 -> ExtractorsFromUri.createExtractorsForUri(this, uri, map);
            case 19 -> ExtractorsFromUri.createExtractorsForUri(this, uri, map);
            case 20 -> ExtractorsFromUri.createExtractorsForUri(this, uri, map);
            case 21 -> ExtractorsFromUri.createExtractorsForUri(this, uri, map);
            case 22 -> ExtractorsFromUri.createExtractorsForUri(this, uri, map);
            case 23 -> ExtractorsFromUri.createExtractorsForUri(this, uri, map);
            case 24 -> ExtractorsFromUri.createExtractorsForUri(this, uri, map);
            case 25 -> ExtractorsFromUri.createExtractorsForUri(this, uri, map);
            default -> ExtractorsFromUri.createExtractorsForUri(this, uri, map);
        };
    }

    @Override
    public final Bundleable fromBundle(Bundle bundle) {
        // Kind 0 rebuilds through Cue.a; any other kind goes through CueGroup.a.
        return switch (this.kind) {
            case 0 -> Cue.a(bundle);
            default -> CueGroup.a(bundle);
        };
    }

    @Override
    public final void invoke(Object listener, FlagSet flags) {
        DefaultAnalyticsCollector.f0((AnalyticsListener) listener, flags);
    }

    @Override
    public final void release() {
        PlayerResources.release();
    }

    @Override
    public final HlsPlaylistTracker createTracker(HlsDataSourceFactory dataSourceFactory, LoadErrorHandlingPolicy loadErrorHandlingPolicy, HlsPlaylistParserFactory playlistParserFactory) {
        // Runs for every kind and builds the library's default playlist tracker.
        return new DefaultHlsPlaylistTracker(dataSourceFactory, loadErrorHandlingPolicy, playlistParserFactory);
    }
}
