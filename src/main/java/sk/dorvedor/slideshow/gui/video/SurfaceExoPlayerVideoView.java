/*
 * Plays a series of videos on a SurfaceView through ExoPlayer, keeping the next clip queued in a
 * concatenating source so playback moves on to it without a gap. Callers pass a URI and an integer
 * play id to prepare and prepareNext, and each media item carries its play id as its tag, which
 * openVideo and the player listener read back to tell which clip is current. Opening waits until
 * both a URI and a surface exist: the surface callback stores the surface and replays the pending
 * play id, and destroying the surface releases the player while remembering that id. Player events
 * become completion, prepared and error callbacks keyed by play id, and video size changes rescale
 * the view according to the user's scale setting.
 */
package sk.dorvedor.slideshow.gui.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.drm.DrmSessionManagerProvider;
import androidx.media3.exoplayer.source.ConcatenatingMediaSource;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.VolumeHolder;
import sk.dorvedor.slideshow.enums.ScaleType;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Consumer;

/**
 * ExoPlayer video view implementation with support for seamless video transition.
 */
public class SurfaceExoPlayerVideoView extends ExoPlayerVideoView {

    private static final Logger LOG = LoggerFactory.getLogger(SurfaceExoPlayerVideoView.class);

    /**
     * The rotation given to the constructor is set on this factory, and every player built by
     * createMediaPlayer renders through it.
     */
    private final MyDefaultRenderersFactory renderersFactory = new MyDefaultRenderersFactory(ContextHolder.CONTEXT);

    protected final SurfaceView surfaceView;

    /**
     * Null makes openVideo only record the requested play id; it is cleared by stopPlayback and by
     * a failed open.
     */
    private Uri uri;
    /**
     * Id reported to the completion and error listeners; updated whenever openVideo switches clips
     * and on automatic transitions.
     */
    private int currentPlayId;
    /**
     * Play id waiting for a surface; surfaceCreated opens it, and surfaceDestroyed stores the
     * current id here so the same clip reopens later.
     */
    protected int tempPlayId;
    /**
     * Playback queue that prepareNext appends to; release sets it to null together with the
     * player.
     */
    private ConcatenatingMediaSource concatMediaSource;
    private ExoPlayer mediaPlayer;
    private Consumer<Integer> onCompletionListener;
    private Consumer<Integer> onErrorListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;

    /**
     * Last volume passed to setVolume, restored by unMute.
     */
    private int originalVolume;

    protected Surface surface;

    public SurfaceExoPlayerVideoView(SurfaceView surfaceView, final int rotation) {
        this.surfaceView = surfaceView;
        // Playback cannot start here; openVideo runs once the surface is created.
        this.surfaceView.getHolder().addCallback(new SurfaceHolderCallback());
        // Set video orientation
        renderersFactory.setRotation(rotation);
    }

    /**
     * The play id is stored as the tag and later read back with an Integer cast.
     */
    private MediaItem createMediaItem(Uri uri, int playId) {
        return new MediaItem.Builder()
                .setUri(uri)
                .setTag(playId)
                .build();
    }

    /**
     * Any MediaItem handed to the player, as in the last branch of openVideo, passes through this
     * factory, which replaces concatMediaSource with a fresh one-item queue so prepareNext keeps
     * appending to the queue the player is really using.
     */
    private ExoPlayer createMediaPlayer() {
        ExoPlayer player = new ExoPlayer.Builder(ContextHolder.CONTEXT)
                .setRenderersFactory(renderersFactory)
                .setMediaSourceFactory(new MediaSource.Factory() {

                    @Override
                    public MediaSource createMediaSource(MediaItem mediaItem) {
                        // Concatenating source is used for preloading next video and allowing seamless
                        // transition from one video to another.
                        concatMediaSource = new ConcatenatingMediaSource();
                        concatMediaSource.addMediaSource(SurfaceExoPlayerVideoView.this.createMediaSource(mediaItem));
                        return concatMediaSource;
                    }

                    @Override
                    public MediaSource.Factory setDrmSessionManagerProvider(DrmSessionManagerProvider drmSessionManagerProvider) {
                        return this;
                    }

                    @Override
                    public MediaSource.Factory setLoadErrorHandlingPolicy(LoadErrorHandlingPolicy loadErrorHandlingPolicy) {
                        return this;
                    }

                    @Override
                    public int[] getSupportedTypes() {
                        return new int[0];
                    }
                })
                .build();
        player.addListener(new PlayerEventListener());
        return player;
    }

    private MediaSource createMediaSource(Uri uri, int playId) {
        return createMediaSource(createMediaItem(uri, playId));
    }

    /**
     * -1 signals that no player exists.
     */
    @Override
    public int getCurrentPosition() {
        if (mediaPlayer == null) {
            return -1;
        }
        return (int) mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        if (mediaPlayer == null) {
            return 0;
        }
        // ExoPlayer reports a negative value while the duration is unknown, so any non-positive
        // result is returned as 0.
        long pos = mediaPlayer.getDuration();
        return pos > 0 ? (int) pos : 0;
    }

    @Override
    public void mute() {
        if (mediaPlayer != null) {
            this.mediaPlayer.setVolume(0);
        }
    }

    protected void openVideo(int playId) {
        LOG.trace("Opening video playId={} uri={} surface={}", playId, uri, surface);
        // Both a URI and a surface are required; until then the id waits in tempPlayId for
        // surfaceCreated.
        if (uri == null || surface == null) {
            // Not ready to play. Save requested video and show surface view.
            tempPlayId = playId;
            surfaceView.setVisibility(View.VISIBLE);
            return;
        }

        // A new player is built when none exists, the queue was dropped, or the playlist is empty;
        // otherwise the existing queue is reused.
        if (mediaPlayer == null || concatMediaSource == null || mediaPlayer.getCurrentMediaItem() == null) {
            // Frees any previous player so only one holds the surface.
            release();

            try {
                currentPlayId = playId;
                mediaPlayer = createMediaPlayer();
                mediaPlayer.setVideoSurface(surface);

                // Preparing MediaSource.
                // Concatenating source is used for preloading next video and allowing seamless
                // transition from one video to another.
                concatMediaSource = new ConcatenatingMediaSource();
                concatMediaSource.addMediaSource(createMediaSource(uri, playId));
                // The queue starts with just the requested clip; prepareNext adds the following
                // one.
                mediaPlayer.setMediaSource(concatMediaSource);
                mediaPlayer.prepare();
            } catch (Exception e) {
                LOG.warn("Error while preparing to play video '{}'", uri, e);
                // Unable to open content, run error listener
                uri = null;
                release();
                onErrorListener.accept(playId);
            }
        } else if ((Integer) mediaPlayer.getCurrentMediaItem().localConfiguration.tag == playId) {
            // Video is already playing, do nothing
            currentPlayId = playId;
        } else if (mediaPlayer.hasNextMediaItem()
                && (Integer) mediaPlayer.getMediaItemAt(mediaPlayer.getNextMediaItemIndex()).localConfiguration.tag == playId) {
            // This video should be already preloaded, so switch to next media item
            mediaPlayer.seekToNextMediaItem();
            currentPlayId = playId;
        } else {
            // The requested clip is neither current nor next, so the playlist is replaced by this
            // single item.
            mediaPlayer.setMediaItem(createMediaItem(uri, playId));
            // Starts the replacement clip from its beginning.
            mediaPlayer.seekTo(mediaPlayer.getCurrentMediaItemIndex(), 0);
            mediaPlayer.setPlayWhenReady(true);
            currentPlayId = playId;
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer != null && mediaPlayer.getPlayWhenReady()) {
            mediaPlayer.setPlayWhenReady(false);
        }
    }

    @Override
    public void prepare(String uri, int playId) {
        // Stores the URI first because openVideo reads the field.
        this.uri = Uri.parse(uri);
        openVideo(playId);
    }

    @Override
    public void prepareNext(String uri, int playId) {
        // Nothing is queued before openVideo has built a queue. Example: queue [A, B] playing A;
        // the size is not above 2, index 0 has a next item, so B is removed and C added, giving
        // [A, C].
        if (concatMediaSource != null) {
            // Remove previous item if there are multiple items in the queue
            if (concatMediaSource.getSize() > 2) {
                concatMediaSource.removeMediaSource(0);
            }
            // Remove all items behind next item
            int index = mediaPlayer.getCurrentMediaItemIndex();
            if (mediaPlayer.hasNextMediaItem() && concatMediaSource.getSize() > index + 1) {
                concatMediaSource.removeMediaSourceRange(index + 1, concatMediaSource.getSize());
            }
            // Add new item to the queue
            concatMediaSource.addMediaSource(createMediaSource(Uri.parse(uri), playId));
        }
    }

    /**
     * Both fields become null together, which makes the next openVideo build a new player and
     * queue.
     */
    protected void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            concatMediaSource = null;
        }
    }

    @Override
    public boolean requestFocus() {
        return surfaceView.requestFocus();
    }

    @Override
    public void resume() {
        // Only changes state when not already playing.
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.setPlayWhenReady(true);
        }
    }

    @Override
    public void setOnCompletionListener(Consumer<Integer> listener) {
        this.onCompletionListener = listener;
    }

    @Override
    public void setOnErrorListener(Consumer<Integer> listener) {
        this.onErrorListener = listener;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        this.onPreparedListener = listener;
    }

    @Override
    public void setVolume(int volume) {
        // Kept for unMute; while VolumeHolder reports muted the player is given 0 instead.
        this.originalVolume = volume;
        mediaPlayer.setVolume(VolumeHolder.isMuted() ? 0 : volume);
    }

    @Override
    public void start() {
        // The view may have been hidden by stopPlayback.
        surfaceView.setVisibility(View.VISIBLE);
        mediaPlayer.setPlayWhenReady(true);
    }

    @Override
    public void stopPlayback() {
        uri = null;
        release();
        // Wipes the last frame before the view is hidden.
        clearSurface(surface);
        surfaceView.setVisibility(View.GONE);
    }

    @Override
    public void unMute() {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(originalVolume);
        }
    }

    /**
     * Links the player's lifetime to the surface: a player exists only while a surface does.
     */
    private class SurfaceHolderCallback implements SurfaceHolder.Callback {

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            // Ignore
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            surface = surfaceHolder.getSurface();
            // Opens the clip requested while no surface was available.
            openVideo(tempPlayId);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Without a player the earlier pending id stays in tempPlayId.
            if (mediaPlayer != null) {
                tempPlayId = currentPlayId;
            }
            release();
            // The surface is released and dropped so openVideo waits for the next surfaceCreated.
            surface.release();
            surface = null;
        }
    }

    /**
     * A new instance is attached to each player, so its flags start fresh for every player.
     */
    private class PlayerEventListener implements Player.Listener {

        private int previousState = -1;
        private boolean readyHappened = false;
        private boolean errorHappened = false;

        @Override
        public void onPlaybackStateChanged(@Player.State int playbackState) {
            // Repeated reports of the same state are ignored.
            if (playbackState == previousState) {
                return;
            }
            // After an error only the error listener is notified; the state changes that follow
            // are not reported as completion.
            if (errorHappened) {
                return;
            }
            // IDLE is treated like ENDED, so the completion listener fires for the current id.
            if (playbackState == Player.STATE_ENDED || playbackState == Player.STATE_IDLE) {
                onCompletionListener.accept(currentPlayId);
            } else if (playbackState == Player.STATE_READY && !readyHappened) {
                readyHappened = true;
                onPreparedListener.onPrepared(null);
            }
            previousState = playbackState;
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            LOG.warn("Can't play video '{}'", uri, error);
            release();
            // Set so that onPlaybackStateChanged stays silent from now on.
            errorHappened = true;
            int playId = mediaPlayer != null
                    && mediaPlayer.getCurrentMediaItem() != null
                    ? (Integer) mediaPlayer.getCurrentMediaItem().localConfiguration.tag
                    : currentPlayId;
            onErrorListener.accept(playId);
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, @Player.DiscontinuityReason int reason) {
            // An automatic transition means the queued next clip has started: the old id
            // completes, the new id is read from its tag, and the prepared listener is told the
            // next video is ready.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                onCompletionListener.accept(currentPlayId);
                if (mediaPlayer.getCurrentMediaItem() != null) {
                    currentPlayId = (int) mediaPlayer.getCurrentMediaItem().localConfiguration.tag;
                }
                // Notify that the next video is prepared
                onPreparedListener.onPrepared(null);
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            // Zero sizes are skipped, which also keeps updateViewSize from dividing by zero.
            if (videoSize.width != 0 && videoSize.height != 0) {
                updateViewSize(videoSize.width, videoSize.height);
                surfaceView.requestLayout();
            }
        }

        /**
         * The SurfaceView stretches the video to fill it, so these scales are relative to that
         * fill: FIT_XY keeps 1, and CENTER shows natural size, e.g. a 960x540 video in a 1920x1080
         * view gets 0.5 on both axes.
         */
        private void updateViewSize(float videoWidth, float videoHeight) {
            float viewWidth = surfaceView.getWidth();
            float viewHeight = surfaceView.getHeight();

            switch (UserSettings.IMAGE_SCALE_TYPE.getEnum(ScaleType.class)) {
                case CENTER:
                    surfaceView.setScaleX(videoWidth / viewWidth);
                    surfaceView.setScaleY(videoHeight / viewHeight);
                    break;
                case FIT_XY:
                    surfaceView.setScaleX(1);
                    surfaceView.setScaleY(1);
                    break;
                // Example: a 1080x1080 video in a 1920x1080 view gives width factor 1.778 and
                // height factor 1.0; the minimum, 1.0, yields scaleX 0.5625 and scaleY 1, a
                // 1080-pixel square.
                case FIT_CENTER: {
                    float fitScaleWidth = viewWidth / videoWidth;
                    float fitScaleHeight = viewHeight / videoHeight;
                    float fitScale = Math.min(fitScaleWidth, fitScaleHeight);
                    surfaceView.setScaleX(fitScale / fitScaleWidth);
                    surfaceView.setScaleY(fitScale / fitScaleHeight);
                    break;
                }
                // Same example with the maximum, 1.778: scaleX 1 and scaleY 1.778, so the square
                // fills the width and its top and bottom are cut off.
                case CENTER_CROP: {
                    float fitScaleWidth = viewWidth / videoWidth;
                    float fitScaleHeight = viewHeight / videoHeight;
                    float fitScale = Math.max(fitScaleWidth, fitScaleHeight);
                    surfaceView.setScaleX(fitScale / fitScaleWidth);
                    surfaceView.setScaleY(fitScale / fitScaleHeight);
                    break;
                }
            }
        }
    }
}
