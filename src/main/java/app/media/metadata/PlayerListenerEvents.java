/*
 * Static counterparts of player listener callbacks. Each one takes the listener first and then
 * that callback's arguments, and each returns at once with an empty body. Nothing is forwarded to
 * the listener and no argument is read, so any input, including a null listener or null values, is
 * accepted and leaves all state unchanged.
 */
package app.media.metadata;

import androidx.media3.common.DeviceInfo;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.Metadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;

import java.util.List;

/**
 * Has no fields, so calls in any order or from any thread share no state.
 */
public final class PlayerListenerEvents {

    public static void onTimelineChanged(Player.Listener listener,
                                         Timeline timeline,
                                         int i) {

    }

    public static void onMediaItemTransition(Player.Listener listener,
                                             MediaItem mediaItem,
                                             int reason) {

    }

    public static void onTracksChanged(Player.Listener listener,
                                       Tracks tracks) {

    }

    public static void onMediaMetadataChanged(Player.Listener listener,
                                              MediaMetadata mediaMetadata) {

    }

    public static void onPlaybackStateChanged(Player.Listener listener,
                                              int i) {

    }

    public static void onPlayWhenReadyChanged(Player.Listener listener,
                                              boolean playWhenReady,
                                              int reason) {

    }

    public static void onIsPlayingChanged(Player.Listener listener,
                                          boolean isPlaying) {

    }

    public static void onPlayerError(Player.Listener listener,
                                     PlaybackException error) {

    }

    /**
     * Neither position info is compared with the other, and the trailing int is ignored, so a
     * discontinuity produces no side effect.
     */
    public static void onPositionDiscontinuity(Player.Listener listener,
                                               Player.PositionInfo oldPosition,
                                               Player.PositionInfo newPosition,
                                               int i) {

    }

    public static void onPlaybackParametersChanged(Player.Listener listener,
                                                   PlaybackParameters playbackParameters) {

    }

    public static void onRenderedFirstFrame(Player.Listener listener) {

    }

    /**
     * Width and height are not validated; zero or negative sizes return like any other.
     */
    public static void onSurfaceSizeChanged(Player.Listener listener,
                                            int width,
                                            int height) {

    }

    /**
     * The CueGroup is never read, so no cue is stored or shown from here.
     */
    public static void onCues(Player.Listener listener,
                              CueGroup cueGroup) {

    }

    /**
     * Takes a raw List rather than a CueGroup. Because the list is never iterated, its element
     * types are not enforced.
     */
    @Deprecated
    public static void onCuesLegacy(Player.Listener listener,
                              List cues) {

    }

    public static void onMetadata(Player.Listener listener,
                                  Metadata metadata) {

    }

    public static void onSkipSilenceEnabledChanged(Player.Listener listener,
                                                   boolean skipSilenceEnabled) {

    }

    public static void onVideoSizeChanged(Player.Listener listener,
                                          VideoSize videoSize) {

    }

    /**
     * Volume is neither clamped nor checked; any float, NaN included, returns normally.
     */
    public static void onVolumeChanged(Player.Listener listener,
                                       float volume) {

    }

    public static void onDeviceInfoChanged(Player.Listener listener,
                                           DeviceInfo deviceInfo) {

    }

    /**
     * Volume and the muted flag are not cross-checked; a muted call with a nonzero volume is
     * accepted like any other.
     */
    public static void onDeviceVolumeChanged(Player.Listener listener,
                                             int volume,
                                             boolean muted) {

    }

    /**
     * Receives the player and its batched events but queries neither, so no follow-up handling is
     * derived from the batch.
     */
    public static void onEvents(Player.Listener listener,
                                Player player,
                                Player.Events events) {

    }

    public static void onAvailableCommandsChanged(Player.Listener listener,
                                                  Player.Commands availableCommands) {

    }

    public static void onIsLoadingChanged(Player.Listener listener,
                                          boolean isLoading) {
    }

    /**
     * Takes the same parameters as onIsLoadingChanged and is likewise empty, so switching callers
     * between the two changes nothing.
     */
    @Deprecated
    public static void onIsLoadingChangedLegacy(Player.Listener listener,
                                                boolean isLoading) {
    }

    /**
     * Takes play-when-ready and state in one call; the state int is not range-checked.
     */
    @Deprecated
    public static void onPlayerStateChanged(Player.Listener listener,
                                            boolean playWhenReady,
                                            int state) {

    }

    /**
     * The reason int is accepted without any range check.
     */
    @Deprecated
    public static void onPlaybackSuppressionReasonChanged(Player.Listener listener,
                                                          int playbackSuppresionReason) {
    }

}
