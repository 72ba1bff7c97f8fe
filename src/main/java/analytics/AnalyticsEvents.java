/*
 * Static hooks named after player analytics callbacks, each taking the target AnalyticsListener,
 * the EventTime of the event and, for most, a payload such as load info, formats, decoder counters
 * or errors. Every body is empty. No method reads its arguments, calls the listener or touches a
 * field, and the class has no fields to share. Calls may therefore come in any order, any number
 * of times and with null arguments, and each returns at once without effect.
 */
package analytics;

import androidx.media3.common.DeviceInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.LoadEventInfo;
import androidx.media3.exoplayer.source.MediaLoadData;

import java.util.List;

/**
 * Holds only static methods and declares no constructor, so Java supplies a public no-argument
 * one; an instance would carry no state.
 */
public final class AnalyticsEvents {

    /**
     * Like onLoadCompleted and onLoadCanceled below, it takes a LoadEventInfo and MediaLoadData
     * pair and ignores both, so passing one pair to all three, or null for either, changes
     * nothing.
     */
    public static void onLoadStarted(AnalyticsListener listener, AnalyticsListener.EventTime t, LoadEventInfo i, MediaLoadData m) {
    }

    public static void onLoadCompleted(AnalyticsListener listener, AnalyticsListener.EventTime t, LoadEventInfo i, MediaLoadData m) {
    }

    public static void onLoadCanceled(AnalyticsListener listener, AnalyticsListener.EventTime t, LoadEventInfo i, MediaLoadData m) {
    }

    @Deprecated
    public static void onIsLoadingChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, boolean b) {
    }

    public static void onMediaItemTransition(AnalyticsListener listener, AnalyticsListener.EventTime t, MediaItem m, int i) {
    }

    public static void onMediaMetadataChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, MediaMetadata m) {
    }

    public static void onMetadata(AnalyticsListener listener, AnalyticsListener.EventTime t, Metadata me) {
    }

    /**
     * Neither the boolean nor the int is checked, so an out-of-range code such as -1 is accepted
     * and ignored.
     */
    public static void onPlayWhenReadyChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, boolean b, int i) {
    }

    public static void onPlaybackParametersChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, PlaybackParameters p) {
    }

    public static void onPlaybackSuppressionReasonChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, int i) {
    }

    public static void onPlaybackStateChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, int i) {
    }

    public static void onPlayerError(AnalyticsListener listener, AnalyticsListener.EventTime t, PlaybackException p) {
    }

    /**
     * Takes no payload. onSeekStarted, onIsPlayingChanged, onAudioAttributesChanged,
     * onSkipSilenceEnabledChanged, onRenderersChanged and onSeekProcessed share this two-argument
     * shape.
     */
    public static void onPlayerReleased(AnalyticsListener listener, AnalyticsListener.EventTime t) {
    }

    @Deprecated
    public static void onPlayerStateChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, boolean b, int i) {
    }

    @Deprecated
    public static void onRepeatModeChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, int i) {
    }

    /**
     * The Object parameter accepts any reference or null, and the long is never read, so no type
     * or range is enforced.
     */
    public static void onRenderedFirstFrame(AnalyticsListener listener, AnalyticsListener.EventTime t, Object o, long l) {
    }

    @Deprecated
    public static void onSeekStarted(AnalyticsListener listener, AnalyticsListener.EventTime t) {
    }

    public static void onShuffleModeEnabledChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, boolean b) {
    }

    /**
     * Both ints are ignored, so zero or negative sizes raise no error.
     */
    public static void onSurfaceSizeChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, int i, int i2) {
    }

    public static void onTimelineChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, int i) {
    }

    public static void onTracksChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, Tracks tr) {
    }

    public static void onUpstreamDiscarded(AnalyticsListener listener, AnalyticsListener.EventTime t, MediaLoadData m) {
    }

    public static void onDrmSessionManagerError(AnalyticsListener listener, AnalyticsListener.EventTime t, Exception e) {
    }

    @Deprecated
    public static void onAudioUnderrun(AnalyticsListener listener, AnalyticsListener.EventTime t, String s, long l) {
    }

    /**
     * Takes a String and two longs. None of them is combined, so a negative or very large value
     * cannot cause a failure here.
     */
    public static void onAudioDecoderInitialized(AnalyticsListener listener, AnalyticsListener.EventTime t, String s, long l, long lo) {
    }

    public static void onAudioDecoderReleased(AnalyticsListener listener, AnalyticsListener.EventTime t, String s) {
    }

    public static void onAudioCodecError(AnalyticsListener listener, AnalyticsListener.EventTime t, Exception e) {
    }

    public static void onAudioDisabled(AnalyticsListener listener, AnalyticsListener.EventTime t, DecoderCounters d) {
    }

    @Deprecated
    public static void onVideoUnderrun(AnalyticsListener listener, AnalyticsListener.EventTime t, String s, long l) {
    }

    /**
     * The long and int are ignored; a count of zero behaves the same as any other.
     */
    public static void onDroppedVideoFrames(AnalyticsListener listener, AnalyticsListener.EventTime t, long l, int i) {
    }

    public static void onVideoDecoderInitialized(AnalyticsListener listener, AnalyticsListener.EventTime t, String s, long l, long lo) {
    }

    @Deprecated
    public static void onAudioInputFormatChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, Format f) {
    }

    public static void onVideoDecoderReleased(AnalyticsListener listener, AnalyticsListener.EventTime t, String s) {
    }

    /**
     * Accepts a Format together with a DecoderReuseEvaluation, the same shape as
     * onAudioInputFormatReused; neither is inspected.
     */
    public static void onVideoInputFormatChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, Format f, DecoderReuseEvaluation d) {
    }

    public static void onVideoEnabled(AnalyticsListener listener, AnalyticsListener.EventTime t, DecoderCounters d) {
    }

    /**
     * Takes three ints and a float. Since none is read, NaN, zero or negative values pass through
     * unnoticed.
     */
    @Deprecated
    public static void onVideoSizeChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, int i, int i2, int i3, float f) {
    }

    public static void onVideoDisabled(AnalyticsListener listener, AnalyticsListener.EventTime t, DecoderCounters d) {
    }

    /**
     * The float is not clamped or validated.
     */
    public static void onVolumeChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, float f) {
    }

    @Deprecated
    public static void onAudioEnabled(AnalyticsListener listener, AnalyticsListener.EventTime t, Format f) {
    }

    public static void onAudioInputFormatReused(AnalyticsListener listener, AnalyticsListener.EventTime t, Format f, DecoderReuseEvaluation d) {
    }

    public static void onAudioPositionAdvancing(AnalyticsListener listener, AnalyticsListener.EventTime t, long l) {
    }

    public static void onAudioSinkError(AnalyticsListener listener, AnalyticsListener.EventTime t, Exception e) {
    }

    /**
     * An int and two longs arrive here and are discarded without any arithmetic.
     */
    public static void onBandwidthEstimate(AnalyticsListener listener, AnalyticsListener.EventTime t, int i, long l, long l2) {
    }

    public static void onAvailableCommandsChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, Player.Commands c) {
    }

    public static void onCues(AnalyticsListener listener, AnalyticsListener.EventTime t, CueGroup c) {
    }

    /**
     * Takes a raw List, so lists of any element type compile against it. The list is never
     * iterated, so an empty or null list behaves the same.
     */
    @Deprecated
    public static void onCueList(AnalyticsListener listener, AnalyticsListener.EventTime t, List c) {
    }

    public static void onDeviceInfoChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, DeviceInfo d) {
    }

    /**
     * Takes an int and a boolean and, like the rest of the class, uses neither.
     */
    public static void onDeviceVolumeChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, int i, boolean b) {
    }

    public static void onIsPlayingChanged(AnalyticsListener listener, AnalyticsListener.EventTime t) {
    }

    public static void onAudioAttributesChanged(AnalyticsListener listener, AnalyticsListener.EventTime t) {
    }

    public static void onSkipSilenceEnabledChanged(AnalyticsListener listener, AnalyticsListener.EventTime t) {
    }

    @Deprecated
    public static void onRenderersChanged(AnalyticsListener listener, AnalyticsListener.EventTime t) {
    }

    public static void onAudioSessionIdChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, int i) {
    }

    public static void onVideoCodecError(AnalyticsListener listener, AnalyticsListener.EventTime t, Exception e) {
    }

    public static void onSeekProcessed(AnalyticsListener listener, AnalyticsListener.EventTime t) {
    }

    /**
     * The int and long are left unread; nothing checks them against each other.
     */
    public static void onPositionDiscontinuity(AnalyticsListener listener, AnalyticsListener.EventTime t, int i, long l) {
    }

    public static void onLoadingChanged(AnalyticsListener listener, AnalyticsListener.EventTime t, boolean b) {
    }

    /**
     * Last of the hooks; like the others it returns without calling the listener.
     */
    public static void onPlaybackSuppressed(AnalyticsListener listener, AnalyticsListener.EventTime t, boolean b) {
    }
}
