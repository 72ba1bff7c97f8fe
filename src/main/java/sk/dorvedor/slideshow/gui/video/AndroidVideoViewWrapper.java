package sk.dorvedor.slideshow.gui.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.VideoView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.VolumeHolder;
import sk.dorvedor.slideshow.utils.Consumer;

/**
 * Video view on Android's own VideoView (player type DEFAULT_ANDROID). It can't preload, so
 * {@link #prepareNext} does nothing.
 */
public class AndroidVideoViewWrapper extends VideoView implements VideoViewInterface {

    private static final Logger LOG = LoggerFactory.getLogger(AndroidVideoViewWrapper.class);

    /**
     * Captured when a video is prepared. It is null before that and after a stop, and volume calls
     * are then skipped.
     */
    private MediaPlayer mediaPlayer;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private Consumer<Integer> onCompletionListener;
    /**
     * Play id of the video last given to prepare. Completion and error callbacks report it, so an
     * event from an older item can be told apart.
     */
    private int playId;
    /**
     * Kept so unMute can restore it. 1 is full gain for MediaPlayer.
     */
    private int volume = 1;

    public AndroidVideoViewWrapper(Context context) {
        super(context);
        // Registered with VideoView once. The interface setters only store delegates, so replacing
        // them never drops the capture of the player.
        super.setOnPreparedListener(player -> {
            mediaPlayer = player;
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(player);
            }
        });
        super.setOnCompletionListener((MediaPlayer player) -> {
            if (onCompletionListener != null) {
                // Reports the play id current when the video ends, not when the listener was set.
                onCompletionListener.accept(playId);
            }
        });
    }

    /**
     * Error of the video player: logged and reported to the error listener with the current play
     * id.
     */
    public static boolean handleVideoError(AndroidVideoViewWrapper view, Consumer<Integer> onErrorListener, MediaPlayer player,
            int what, int extra) {
        LOG.warn("Can't play video: what={}, extra={}", what, extra);
        onErrorListener.accept(view.playId);
        // Returning true marks the error as handled, so VideoView shows no error dialog of its
        // own.
        return true;
    }

    @Override
    public void prepare(String url, int playId) {
        this.playId = playId;
        // Cleared so volume calls don't reach the previous video's player until the new one is
        // prepared.
        mediaPlayer = null;
        setVisibility(VISIBLE);
        setVideoURI(Uri.parse(url));
    }

    @Override
    public void prepareNext(String url, int playId) {
        // VideoView plays one video at a time, nothing can be preloaded.
    }

    @Override
    public void resume() {
        // Continues from the current position.
        start();
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
        mediaPlayer = null;
        // Hidden so the stopped view does not cover the other views of the panel.
        setVisibility(GONE);
    }

    @Override
    public void setOnCompletionListener(Consumer<Integer> onCompletionListener) {
        this.onCompletionListener = onCompletionListener;
    }

    @Override
    public void setOnErrorListener(Consumer<Integer> onErrorListener) {
        // Each call replaces the previous error listener.
        super.setOnErrorListener((player, what, extra) -> handleVideoError(this, onErrorListener, player, what, extra));
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener) {
        this.onPreparedListener = onPreparedListener;
    }

    @Override
    public void setVolume(int volume) {
        this.volume = volume;
        // The volume is stored even while muted, so unMute restores it.
        applyVolume(VolumeHolder.isMuted() ? 0 : volume);
    }

    @Override
    public void mute() {
        applyVolume(0);
    }

    @Override
    public void unMute() {
        applyVolume(volume);
    }

    private void applyVolume(int targetVolume) {
        if (mediaPlayer != null) {
            mediaPlayer.setVolume(targetVolume, targetVolume);
        }
    }
}
