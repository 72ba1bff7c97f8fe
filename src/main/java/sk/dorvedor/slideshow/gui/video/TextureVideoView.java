/*
 * Plays videos on two TextureViews, using slots 0 and 1 that index the parallel arrays of players,
 * Surfaces and URIs. The slot chosen by currentIndex is on screen, while the other slot can
 * preload the next video through prepareNext. prepare stores the URI in the current slot and calls
 * openVideo. openVideo adopts the preloaded slot when it already holds the same URI and is ready.
 * Otherwise it builds a fresh player. If no surface exists yet, it saves the play ID and waits for
 * onSurfaceTextureAvailable. Each player's PlayerEventListener turns ExoPlayer state into the
 * prepared, completion and error callbacks and sets nextPrepared for the background slot. release
 * clears and hides a slot's view, and start shows it again.
 */
package sk.dorvedor.slideshow.gui.video;

import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES20;
import android.view.Surface;
import android.view.TextureView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.video.VideoSize;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.VolumeHolder;
import sk.dorvedor.slideshow.enums.ScaleType;
import sk.dorvedor.slideshow.gui.EGLPosterRenderer;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Consumer;

/**
 * A {@link VideoViewInterface} implementation which uses a {@link TextureView} to display the video.
 */
public class TextureVideoView implements VideoViewInterface {

    private static final Logger LOG = LoggerFactory.getLogger(TextureVideoView.class);
    /**
     * Attribute list passed to eglChooseConfig when clearing a surface; ExoPlayerSurfaceVideoView
     * also uses it.
     */
    public static final int[] CLEAR_ATRIB_LIST_1 = { EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8,
            EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_ALPHA_SIZE, 8, EGL10.EGL_RENDERABLE_TYPE, 4, EGL10.EGL_NONE,
            0, EGL10.EGL_NONE };
    /**
     * Attribute list holding only the terminator, so the window surface gets default attributes.
     */
    public static final int[] CLEAR_ATRIB_LIST_3 = new int[] {EGL10.EGL_NONE};

    /**
     * Slot arrays, each indexed 0 or 1 in step with textureView; a null entry means that slot has
     * no player, Surface or URI.
     */
    private final ExoPlayer[] mediaPlayer = new ExoPlayer[2];
    private final Surface[] surfaceHolder = new Surface[2];
    private final Uri[] uri = new Uri[2];
    private final DataSource.Factory dataSourceFactory;

    private MediaPlayer.OnPreparedListener onPreparedListener;
    private Consumer<Integer> onCompletionListener;
    private Consumer<Integer> onErrorListener;
    private final TextureView[] textureView = new TextureView[2];
    /**
     * Volume last passed to setVolume, which unMute restores.
     */
    private int originalVolume;
    private ScaleType scaleType;
    /**
     * Play ID of the last openVideo call that found no URI or no Surface in the current slot; it
     * is replayed once that slot's texture becomes available.
     */
    private int tempPlayId;
    /**
     * True once the background player has reached READY. prepareNext resets it for each new
     * player, and openVideo resets it when it adopts that player.
     */
    private boolean nextPrepared = false;
    /**
     * Slot currently shown; it changes only when openVideo adopts the preloaded player.
     */
    private volatile int currentIndex = 0;

    /**
     * Creates new instance of this class.
     *
     * @param first {@link TextureView} instance to use
     * @param second second {@link TextureView} instance, used for preparing the next video
     */
    public TextureVideoView(TextureView first, TextureView second) {
        // A null or empty user-agent setting falls back to BuildInfo.USER_AGENT.
        String userAgent = UserSettings.REQUEST_USER_AGENT.getString();
        if (userAgent == null || userAgent.isEmpty()) {
            userAgent = BuildInfo.USER_AGENT;
        }
        // Connect and read timeouts are 20 000 ms each, and redirects that switch protocol (for
        // example http to https) are followed.
        dataSourceFactory = new DefaultDataSource.Factory(ContextHolder.CONTEXT,
                new DefaultHttpDataSource.Factory()
                        .setUserAgent(userAgent)
                        .setConnectTimeoutMs(20000)
                        .setReadTimeoutMs(20000)
                        .setAllowCrossProtocolRedirects(true)
        );

        this.textureView[0] = first;
        this.textureView[1] = second;
        // Each view gets its own listener bound to its slot index, so surface events update the
        // matching array entries.
        first.setSurfaceTextureListener(new SurfaceHolderCallback(0));
        second.setSurfaceTextureListener(new SurfaceHolderCallback(1));
        // Non-opaque views let the transparent frame left by clearSurface show whatever lies
        // behind them.
        first.setOpaque(false);
        second.setOpaque(false);
        first.setVisibility(TextureView.VISIBLE);
        second.setVisibility(TextureView.VISIBLE);
        first.setFocusable(true);
        second.setFocusable(true);
    }

    private class SurfaceHolderCallback implements TextureView.SurfaceTextureListener {
        private final int index;

        private SurfaceHolderCallback(int index) {
            this.index = index;
        }
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            // The SurfaceTexture is wrapped in a Surface because ExoPlayer renders to a Surface.
            // The new surface is cleared at once, which also hides the view until start.
            surfaceHolder[index] = new Surface(surface);
            clearSurface(index);
            // Only the current slot retries a pending open; the other slot is filled by
            // prepareNext.
            if (index == currentIndex) {
                openVideo(tempPlayId);
            }
        }
        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {}
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // The Surface is nulled before release(index), so release does not try to clear a
            // surface that is going away. Returning true lets the TextureView release the
            // SurfaceTexture itself.
            surfaceHolder[index].release();
            surfaceHolder[index] = null;
            release(index);
            return true;
        }
        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {}
    };

    /**
     * Draws one transparent frame into the view's SurfaceTexture with a temporary EGL context,
     * tearing everything down afterwards. It ends by setting the view to GONE, so start must make
     * it visible again.
     */
    private void clearSurface(int index) {
        SurfaceTexture surface = textureView[index].getSurfaceTexture();
        final EGL10 egl10 = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl10.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        egl10.eglInitialize(display, null);
        EGLConfig[] eglConfigs = new EGLConfig[1];
        egl10.eglChooseConfig(display, CLEAR_ATRIB_LIST_1, eglConfigs, 1, new int[1]);

        final EGLConfig eglConfig = eglConfigs[0];
        EGLContext eglContext = egl10.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, EGLPosterRenderer.EGL_CONTEXT_ATTRIBUTE_LIST);
        EGLSurface eglSurface = egl10.eglCreateWindowSurface(display, eglConfig, surface, CLEAR_ATRIB_LIST_3);

        egl10.eglMakeCurrent(display, eglSurface, eglSurface, eglContext);
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        egl10.eglSwapBuffers(display, eglSurface);
        egl10.eglDestroySurface(display, eglSurface);
        egl10.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

        egl10.eglDestroyContext(display, eglContext);
        egl10.eglTerminate(display);
        textureView[index].setVisibility(TextureView.GONE);
    }

    private ExoPlayer createMediaPlayer(int playId) {
        // Each player gets its own listener carrying the play ID it was created for, so callbacks
        // report that ID even after slots swap.
        ExoPlayer mediaPlayer = new ExoPlayer.Builder(ContextHolder.CONTEXT).build();
        mediaPlayer.addListener(new PlayerEventListener(mediaPlayer, playId));
        return mediaPlayer;
    }

    /**
     * Each call builds a new factory that reads through the shared data source factory and applies
     * SimpleLoadErrorHandlingPolicy.
     */
    private MediaSource createMediaSource(Uri videoUri) {
        return new DefaultMediaSourceFactory(dataSourceFactory)
                .setLoadErrorHandlingPolicy(new SimpleLoadErrorHandlingPolicy())
                .createMediaSource(MediaItem.fromUri(videoUri));
    }

    /**
     * Prepares playback of video file.
     */
    private void openVideo(int playId) {
        // Both the URI and the Surface of the current slot are needed. prepare supplies the URI
        // and onSurfaceTextureAvailable supplies the Surface, and whichever comes second completes
        // the open.
        if (uri[currentIndex] == null || surfaceHolder[currentIndex] == null) {
            // Video Uri or surface is not available, we'll try it again later
            // when the surface will be available
            this.tempPlayId = playId;
            return;
        }
        int anotherIndex = (currentIndex == 0) ? 1 : 0;
        if (mediaPlayer[anotherIndex] != null) {
            // Example: currentIndex is 0, prepare put URI b in slot 0, and slot 1 preloaded b and
            // reached READY. currentIndex becomes 1, prepared is reported at once, and slot 0 is
            // released. If slot 1 is not ready yet, the code falls through and rebuilds from
            // scratch.
            if (uri[currentIndex].equals(uri[anotherIndex])) {
                if (nextPrepared) {
                    currentIndex = anotherIndex;
                    nextPrepared = false;
                    onPreparedListener.onPrepared(null);
                    release(currentIndex == 0 ? 1 : 0);
                    return;
                }
            } else {
                // The preloaded video is not the one requested, so its player is dropped.
                release(anotherIndex);
            }
        }
        // Both slots are emptied before a new player is built in the current slot; releasing an
        // already empty slot does nothing.
        release(currentIndex);
        release(anotherIndex);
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
     * Does nothing when the slot has no player. When a Surface exists, it clears the surface,
     * which also hides that slot's view.
     */
    private void release(int index) {
        if (mediaPlayer[index] != null) {
            mediaPlayer[index].release();
            mediaPlayer[index] = null;
            if (surfaceHolder[index] != null) {
                clearSurface(index);
            }
        }
    }

    @Override
    public int getCurrentPosition() {
        if (mediaPlayer[currentIndex] == null) {
            // -1 signals that no player exists; the position in milliseconds is narrowed from long
            // to int.
            return -1;
        } else {
            return (int) mediaPlayer[currentIndex].getCurrentPosition();
        }
    }

    @Override
    public int getDuration() {
        if (mediaPlayer[currentIndex] == null) {
            return 0;
        }
        long dur = mediaPlayer[currentIndex].getDuration();
        // ExoPlayer reports an unknown duration as a negative value, so any non-positive result
        // becomes 0.
        if (dur > 0) {
            return (int) dur;
        } else {
            return 0;
        }
    }

    @Override
    public void mute() {
        if (mediaPlayer[currentIndex] != null) {
            mediaPlayer[currentIndex].setVolume(0);
        }
    }

    @Override
    public void pause() {
        // Pauses only when playback is requested, so repeated calls do not reach the player.
        if (mediaPlayer[currentIndex] != null && mediaPlayer[currentIndex].getPlayWhenReady()) {
            mediaPlayer[currentIndex].setPlayWhenReady(false);
        }
    }

    @Override
    public void prepare(String videoPath, int playId) {
        uri[currentIndex] = Uri.parse(videoPath);
        openVideo(playId);
    }

    @Override
    public void prepareNext(String videoPath, int playId) {
        // The other slot is freed first. With no Surface there, the call returns silently and no
        // preload happens.
        int anotherIndex = (currentIndex == 0) ? 1 : 0;
        release(anotherIndex);
        if (surfaceHolder[anotherIndex] == null) {
            return;
        }
        try {
            Uri nextUri = Uri.parse(videoPath);
            this.uri[anotherIndex] = nextUri;
            mediaPlayer[anotherIndex] = createMediaPlayer(playId);
            mediaPlayer[anotherIndex].setVideoSurface(surfaceHolder[anotherIndex]);
            // Reset before prepare, so the flag can only turn true from this new player's READY
            // event.
            nextPrepared = false;
            mediaPlayer[anotherIndex].setMediaSource(createMediaSource(nextUri));
            mediaPlayer[anotherIndex].prepare();
        } catch (Exception e) {
            // A failed preload is only logged; openVideo will later build a fresh player for that
            // URI.
            LOG.warn("Can't prepare next video to play: {}", videoPath, e);
        }
    }

    @Override
    public boolean requestFocus() {
        return textureView[currentIndex].requestFocus();
    }

    @Override
    public void resume() {
        // Requests playback only if the current player is not already playing.
        if (mediaPlayer[currentIndex] != null && !mediaPlayer[currentIndex].isPlaying()) {
            mediaPlayer[currentIndex].setPlayWhenReady(true);
        }
    }

    @Override
    public void setOnCompletionListener(Consumer<Integer> completionListener) {
        onCompletionListener = completionListener;
    }

    @Override
    public void setOnErrorListener(Consumer<Integer> errorListener) {
        onErrorListener = errorListener;
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener preparedListener) {
        onPreparedListener = preparedListener;
    }

    /**
     * Sets how the video is scaled inside the view.
     *
     * @param scaleType scale type to use
     */
    public void setScaleType(ScaleType scaleType) {
        // Read by updateTextureViewSize, so a new value takes effect at the next video size
        // change.
        this.scaleType = scaleType;
    }

    @Override
    public void setVolume(int volume) {
        // Expects a player in the current slot. The requested volume is stored for unMute, while 0
        // is applied when VolumeHolder reports global mute.
        originalVolume = volume;
        mediaPlayer[currentIndex].setVolume(VolumeHolder.isMuted() ? 0 : volume);
    }

    @Override
    public void start() {
        // The view is made visible because clearSurface left it GONE. Expects a player in the
        // current slot.
        textureView[currentIndex].setVisibility(TextureView.VISIBLE);
        mediaPlayer[currentIndex].setPlayWhenReady(true);
    }

    @Override
    public void stopPlayback() {
        // Releases both slots, which clears and hides both views.
        release(0);
        release(1);
    }

    @Override
    public void unMute() {
        // Restores the stored volume regardless of VolumeHolder.
        if (mediaPlayer[currentIndex] != null) {
            mediaPlayer[currentIndex].setVolume(originalVolume);
        }
    }

    /**
     * A media player listener that catches the state of media player
     * and informs the application.
     */
    private class PlayerEventListener implements Player.Listener {
        /**
         * The last state seen, so that repeated notifications of the same state are ignored.
         */
        private int previousState = -1;
        /**
         * Ensures prepared is handled only once per player, even if READY returns after buffering.
         */
        private boolean readyHappened = false;
        /**
         * Set only after an error in the current slot; it stops later IDLE changes from also being
         * reported as completion.
         */
        private boolean errorHappened = false;
        private final ExoPlayer player;
        private int playId;

        /**
         * Creates new instance of this class.
         *
         * @param player {@link ExoPlayer} to watch
         * @param playId play ID of the player
         */
        public PlayerEventListener(ExoPlayer player, int playId) {
            this.player = player;
            this.playId = playId;
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (playbackState == previousState) {
                return;
            } else if (errorHappened) {
                // State changes after an error are ignored
                return;
            }
            switch (playbackState) {
                case Player.STATE_READY:
                    if (!readyHappened) {
                        readyHappened = true;
                        // The current player reports prepared and frees the other slot. A
                        // background player only sets nextPrepared, so openVideo can adopt it.
                        if (player == mediaPlayer[currentIndex]) {
                            onPreparedListener.onPrepared(null);
                            release((currentIndex == 0) ? 1 : 0);
                        } else {
                            nextPrepared = true;
                        }
                    }
                    break;
                // ENDED and IDLE both report completion with this player's play ID.
                case Player.STATE_ENDED:
                    onCompletionListener.accept(playId);
                    break;
                case Player.STATE_IDLE:
                    // Player is stopped, treated as completed
                    onCompletionListener.accept(playId);
                    break;
                case Player.STATE_BUFFERING:
                    break;
                default:
                    break;
            }
            previousState = playbackState;
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            // The player is matched against slot 0; any other player is taken as slot 1.
            int index = (player == mediaPlayer[0]) ? 0 : 1;
            if (index == currentIndex) {
                LOG.warn("Can't play video '{}'", uri[index], error);
            } else {
                LOG.warn("Can't prepare video '{}'", uri[index], error);
            }
            // A failed background slot is only released and logged. A failed current slot also
            // sets errorHappened and reports the play ID.
            release(index);
            if (index == currentIndex) {
                errorHappened = true;
                onErrorListener.accept(playId);
            }
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            int index = (player == mediaPlayer[0]) ? 0 : 1;
            int pixelWidth = videoSize.width;
            int pixelHeight = videoSize.height;

            // Sizes with a zero dimension are skipped, so the scale ratios below never divide by
            // zero video size.
            if (pixelWidth != 0 && pixelHeight != 0) {
                updateTextureViewSize(index, pixelWidth, pixelHeight);
                textureView[index].requestLayout();
            }
        }

        /**
         * Updates the view to show the video at correct resolution.
         *
         * @param width raw video width
         * @param height raw video height
         */
        private void updateTextureViewSize(int index, float width, float height) {
            // By default a TextureView stretches the frame to fill the view. The matrix rescales
            // relative to that stretch about the view centre, and the default case keeps the
            // stretch.
            float viewWidth = textureView[index].getWidth();
            float viewHeight = textureView[index].getHeight();

            Matrix matrix = new Matrix();

            switch (scaleType) {
                default:
                    // No scale applied
                    break;
                case CENTER:
                    // Show the video at its original size, centered
                    matrix.setScale(
                            width / viewWidth,
                            height / viewHeight,
                            viewWidth / 2F,
                            viewHeight / 2F
                    );
                    break;
                case CENTER_CROP:
                    // Example: a 1920x1080 video in a 1000x1000 view gives scaleX1 0.521 and
                    // scaleY1 0.926, so the max is 0.926. The x factor becomes 1.78 and y stays 1,
                    // so the width overflows and is cropped.
                    float scaleX1 = viewWidth / width;
                    float scaleY1 = viewHeight / height;
                    float scale = Math.max(scaleX1, scaleY1);
                    matrix.setScale(
                            scale / scaleX1,
                            scale / scaleY1,
                            viewWidth / 2F,
                            viewHeight / 2F
                    );
                    break;
                case FIT_CENTER:
                    // With the same sizes, the min is 0.521, so x stays 1 and y becomes 0.5625.
                    // That fits the video into 1000x562.5 with bands above and below.
                    float scaleX2 = viewWidth / width;
                    float scaleY2 = viewHeight / height;
                    float scale2 = Math.min(scaleX2, scaleY2);
                    matrix.setScale(
                            scale2 / scaleX2,
                            scale2 / scaleY2,
                            viewWidth / 2F,
                            viewHeight / 2F
                    );
                    break;
            }

            textureView[index].setTransform(matrix);
        }
    }
}
