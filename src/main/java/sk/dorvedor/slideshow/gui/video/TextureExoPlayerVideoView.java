/*
 * Plays a slideshow's videos through two slots, each a TextureView with its own ExoPlayer, so that
 * the next video can load in one slot while the current one plays in the other. prepare loads the
 * current slot, or waits until that slot has a surface. prepareNext loads the other slot.
 * openVideo swaps the slots when the other slot already holds the same URI and is ready.
 * SurfaceHolderCallback keeps each slot's Surface up to date, and PlayerEventListener turns player
 * events into completion, prepared and error callbacks tagged with a play id. The three listeners
 * are called without null checks, so they must be set before any video is prepared.
 */
package sk.dorvedor.slideshow.gui.video;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.exoplayer.ExoPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.VolumeHolder;
import sk.dorvedor.slideshow.enums.ScaleType;
import sk.dorvedor.slideshow.utils.Consumer;

/**
 * Video view alternating between two texture views, so the next video can be prepared while the current one plays.
 */
public class TextureExoPlayerVideoView extends ExoPlayerVideoView {

    private static final Logger LOG = LoggerFactory.getLogger(TextureExoPlayerVideoView.class);
    private final AspectRatioFrameLayout frameLayout;
    /**
     * These four arrays are indexed by slot: 0 is the main texture view and 1 the fallback.
     * currentIndex picks the slot that is shown and played.
     */
    private final TextureView[] textureView;
    private final ExoPlayer[] mediaPlayer;
    private final Surface[] surfaceHolder;
    private final Uri[] uri;
    private Consumer<Integer> onCompletionListener;
    private Consumer<Integer> onErrorListener;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private volatile int currentIndex = 0;
    /**
     * Set when the player in the other slot first reaches ready, so that openVideo can swap to it
     * instead of loading the video again. prepareNext and a swap clear it.
     */
    private boolean nextPrepared = false;
    /**
     * Play id kept while openVideo waits for a URI or a surface. onSurfaceTextureAvailable passes
     * it on when the current slot's surface appears.
     */
    private int tempPlayId;
    private int originalVolume;
    /**
     * Size reported by a player that was not current at the time. start applies it once that
     * player is shown.
     */
    private VideoSize pendingVideoSize;

    public TextureExoPlayerVideoView(AspectRatioFrameLayout frameLayout, TextureView textureViewMain,
            TextureView textureViewFallback) {
        textureView = new TextureView[2];
        mediaPlayer = new ExoPlayer[2];
        surfaceHolder = new Surface[2];
        uri = new Uri[2];

        textureView[0] = textureViewMain;
        textureView[1] = textureViewFallback;

        // Each callback knows its slot index, so surface events update only the matching array
        // entries.
        textureViewMain.setSurfaceTextureListener(new SurfaceHolderCallback(0));
        textureViewFallback.setSurfaceTextureListener(new SurfaceHolderCallback(1));

        textureView[0].setOpaque(false);
        textureView[1].setOpaque(false);

        textureView[0].setVisibility(View.VISIBLE);
        textureView[1].setVisibility(View.VISIBLE);

        textureView[0].setFocusable(true);
        textureView[1].setFocusable(true);

        this.frameLayout = frameLayout;
    }

    /**
     * Hides the view after clearing its texture. start shows it again.
     */
    private void clearSurface(int index) {
        super.clearSurface(textureView[index].getSurfaceTexture());
        textureView[index].setVisibility(View.GONE);
    }

    private ExoPlayer createMediaPlayer(int playId) {
        ExoPlayer mediaController = new ExoPlayer.Builder(ContextHolder.CONTEXT).build();
        mediaController.addListener(new PlayerEventListener(mediaController, playId));
        return mediaController;
    }

    /**
     * Needs both a URI and a surface for the current slot. Without them it only stores the play id
     * and returns; a later prepare call or a surface-available event runs it again.
     */
    private void openVideo(int playId) {
        if (uri[currentIndex] == null || surfaceHolder[currentIndex] == null) {
            tempPlayId = playId;
            return;
        }

        int otherPlayerIndex = currentIndex == 0 ? 1 : 0;

        if (mediaPlayer[otherPlayerIndex] != null) {
            // Example: slot 0 is current, prepareNext loaded B into slot 1 and it became ready,
            // then prepare(B) sets uri[0] to B. The URIs match, so slot 1 becomes current, the
            // prepared listener fires at once and slot 0 is released. With the same URI but
            // nothing ready yet, the code falls through and rebuilds the current slot.
            if (uri[currentIndex].equals(uri[otherPlayerIndex])) {
                if (nextPrepared) {
                    currentIndex = otherPlayerIndex;
                    nextPrepared = false;
                    onPreparedListener.onPrepared(null);

                    int index = currentIndex == 0 ? 1 : 0;
                    release(index);
                    return;
                }
            } else {
                release(otherPlayerIndex);
            }
        }

        // Both slots start empty, so only the freshly built player holds a surface.
        release(currentIndex);
        release(otherPlayerIndex);

        try {
            mediaPlayer[currentIndex] = createMediaPlayer(playId);
            mediaPlayer[currentIndex].setVideoSurface(surfaceHolder[currentIndex]);
            mediaPlayer[currentIndex].setMediaSource(createMediaSource(uri[currentIndex]));
            mediaPlayer[currentIndex].prepare();
        } catch (Exception e) {
            LOG.warn("Error while preparing to play video '{}'", uri[currentIndex], e);
            release(currentIndex);
            onErrorListener.accept(playId);
        }
    }

    /**
     * Does nothing for an empty slot. The Surface itself is kept, because it belongs to the
     * texture view's lifecycle.
     */
    private void release(int index) {
        if (mediaPlayer[index] != null) {
            mediaPlayer[index].release();
            mediaPlayer[index] = null;
            clearSurface(index);
        }
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer[currentIndex] == null) {
            // -1 means no current player.
            return -1;
        }
        return (int) mediaPlayer[currentIndex].getCurrentPosition();
    }

    @Override
    public int getDuration() {
        if (mediaPlayer[currentIndex] == null) {
            return 0;
        }
        long duration = mediaPlayer[currentIndex].getDuration();
        // A duration of zero or less, such as an unknown one, is reported as 0.
        return duration > 0 ? (int) duration : 0;
    }

    @Override
    public void mute() {
        if (mediaPlayer[currentIndex] != null) {
            // originalVolume is left unchanged here, so unMute can restore it.
            mediaPlayer[currentIndex].setVolume(0);
        }
    }

    @Override
    public void pause() {
        if (mediaPlayer[currentIndex] != null && mediaPlayer[currentIndex].getPlayWhenReady()) {
            mediaPlayer[currentIndex].setPlayWhenReady(false);
        }
    }

    @Override
    public void prepare(String videoUrl, int playId) {
        uri[currentIndex] = Uri.parse(videoUrl);
        openVideo(playId);
    }

    @Override
    public void prepareNext(String videoUrl, int playId) {
        // Any player already in the other slot is dropped first. Nothing loads if that slot has no
        // surface yet. Errors are only logged, and readiness shows up later through nextPrepared.
        int nextIndex = currentIndex == 0 ? 1 : 0;
        release(nextIndex);

        if (surfaceHolder[nextIndex] == null) {
            return;
        }
        try {
            uri[nextIndex] = Uri.parse(videoUrl);

            mediaPlayer[nextIndex] = createMediaPlayer(playId);
            mediaPlayer[nextIndex].setVideoSurface(surfaceHolder[nextIndex]);

            // Cleared before preparing, so a flag left by an earlier player cannot cause a swap to
            // one that is not ready.
            nextPrepared = false;
            mediaPlayer[nextIndex].setMediaSource(createMediaSource(uri[nextIndex]));
            mediaPlayer[nextIndex].prepare();
        } catch (Exception e) {
            LOG.warn("Can't prepare next video to play: {}", videoUrl, e);
        }
    }

    @Override
    public boolean requestFocus() {
        return textureView[currentIndex].requestFocus();
    }

    @Override
    public void resume() {
        if (mediaPlayer[currentIndex] != null && !mediaPlayer[currentIndex].isPlaying()) {
            mediaPlayer[currentIndex].setPlayWhenReady(true);
        }
    }

    @Override
    public void setOnCompletionListener(Consumer<Integer> onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    @Override
    public void setOnErrorListener(Consumer<Integer> onErrorListener) {
        this.onErrorListener = onErrorListener;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    public void setScaleType(ScaleType scaleType) {
        frameLayout.setResizeMode(scaleType);
    }

    @Override
    public void setVolume(int volume) {
        // Kept even when the global mute state applies 0 now, so unMute can restore it.
        originalVolume = volume;
        mediaPlayer[currentIndex].setVolume(VolumeHolder.isMuted() ? 0 : volume);
    }

    @Override
    public void start() {
        frameLayout.setVisibility(View.VISIBLE);
        // Example: 1920 by 1080 with a pixel ratio of 1.0 gives an aspect ratio of about 1.78.
        if (pendingVideoSize != null) {
            frameLayout.setAspectRatio(
                    pendingVideoSize.width * pendingVideoSize.pixelWidthHeightRatio / pendingVideoSize.height);
            pendingVideoSize = null;
        }
        textureView[currentIndex].setVisibility(View.VISIBLE);
        mediaPlayer[currentIndex].setPlayWhenReady(true);
    }

    @Override
    public void stopPlayback() {
        release(0);
        release(1);
        frameLayout.setVisibility(View.GONE);
    }

    @Override
    public void unMute() {
        if (mediaPlayer[currentIndex] != null) {
            mediaPlayer[currentIndex].setVolume(originalVolume);
        }
    }

    private class SurfaceHolderCallback implements TextureView.SurfaceTextureListener {

        private final int index;

        private SurfaceHolderCallback(int index) {
            this.index = index;
        }

        @Override
        public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
            // The new Surface wraps the texture. The view stays hidden until start. If this is the
            // current slot, a deferred openVideo is retried with the saved play id.
            surfaceHolder[index] = new Surface(surface);
            clearSurface(index);
            if (index == currentIndex) {
                openVideo(tempPlayId);
            }
        }

        @Override
        public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
            // Returning true lets the TextureView release the SurfaceTexture itself.
            surfaceHolder[index].release();
            surfaceHolder[index] = null;
            release(index);
            return true;
        }

        @Override
        public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
        }

        @Override
        public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
        }
    }

    /**
     * One listener per player, bound to that player and to the play id it was created for.
     */
    private class PlayerEventListener implements Player.Listener {

        private final ExoPlayer player;
        private final int playId;
        private int previousState = -1;
        private boolean readyHappened = false;
        private boolean errorHappened = false;

        public PlayerEventListener(ExoPlayer player, int playId) {
            this.player = player;
            this.playId = playId;
        }

        @Override
        public void onVideoSizeChanged(@NonNull VideoSize videoSize) {
            // Zero sizes are skipped to avoid dividing by zero. Only the current player changes
            // the layout at once.
            if (videoSize.width != 0 && videoSize.height != 0) {
                if (mediaPlayer[currentIndex] == player) {
                    frameLayout.setAspectRatio(
                            videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height);
                    pendingVideoSize = null;
                } else {
                    pendingVideoSize = videoSize;
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Repeated states are ignored, and nothing more is reported after this player's error.
            if (playbackState == previousState) {
                return;
            }

            if (errorHappened) {
                return;
            }

            switch (playbackState) {
                // Both ended and idle are reported as completion.
                case Player.STATE_ENDED:
                case Player.STATE_IDLE:
                    onCompletionListener.accept(playId);
                    break;
                case Player.STATE_READY:
                    // Acts only on the first ready. If this player is current, the prepared
                    // listener fires and the other slot is freed. Otherwise it marks the next slot
                    // as ready for a swap.
                    if (!readyHappened) {
                        readyHappened = true;

                        if (player == mediaPlayer[currentIndex]) {
                            onPreparedListener.onPrepared(null);

                            int index = currentIndex == 0 ? 1 : 0;
                            release(index);
                        } else {
                            nextPrepared = true;
                        }
                    }
                    break;
            }
            previousState = playbackState;
        }

        @Override
        public void onPlayerError(@NonNull PlaybackException error) {
            // The slot is found by identity. Any player not in slot 0 is treated as slot 1.
            int playerIndex = player == mediaPlayer[0] ? 0 : 1;

            if (playerIndex == currentIndex) {
                LOG.warn("Can't play video '{}'", uri[playerIndex], error);
            } else {
                LOG.warn("Can't prepare video '{}'", uri[playerIndex], error);
            }
            release(playerIndex);
            // Only errors in the current slot reach the error listener; a failed next slot is
            // logged and released.
            if (playerIndex == currentIndex) {
                errorHappened = true;
                onErrorListener.accept(playId);
            }
        }

    }

}
