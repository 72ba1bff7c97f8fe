package sk.dorvedor.slideshow.music;

import android.media.MediaPlayer;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.R;
import sk.dorvedor.slideshow.VolumeHolder;
import sk.dorvedor.slideshow.gui.ItemThread;

/**
 * Music player of an item thread (the background-audio playlist),
 * built on ExoPlayer. The end or failure of a track interrupts the thread, which then goes on
 * with the next item.
 */
public class MusicPlayerImpl implements MusicPlayer {

    private static final Logger LOG = LoggerFactory.getLogger(MusicPlayerImpl.class);

    private final ItemThread itemThread;
    private final ExoPlayerWrapper wrapper;
    /**
     * Volatile because play writes it on the caller's thread and the listener reads it on the
     * player thread.
     */
    private volatile int playId;

    public MusicPlayerImpl(ItemThread itemThread) {
        this.itemThread = itemThread;
        this.wrapper = new ExoPlayerWrapper("MusicPlayer", new PlayerListener());
    }

    /**
     * Plays the short beep sound (res/raw/beep) on its own player, over any music.
     */
    public static void beep() {
        // MediaPlayer.create returns null when the sound can't be prepared. Each beep gets its own
        // player, freed on completion or on error.
        MediaPlayer mediaPlayer = MediaPlayer.create(ContextHolder.CONTEXT, R.raw.beep);
        if (mediaPlayer == null) {
            LOG.warn("Can't play beep");
            return;
        }
        // The secondary handler never touches musicPlayer or uri, so nulls are passed. Returning
        // true keeps MediaPlayer from also calling the completion listener, so the player is
        // released once.
        mediaPlayer.setOnErrorListener((player, what, extra) -> handleSecondaryPlayerError(null, null, player, what, extra));
        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
        mediaPlayer.start();
    }

    /**
     * Error of the player playing the current track: the track is given up and the thread goes on.
     */
    public static boolean handlePrimaryPlayerError(MusicPlayerImpl musicPlayer, Uri uri, MediaPlayer player, int what, int extra) {
        LOG.warn("Can't play '{}': what={}, extra={}", uri, what, extra);
        player.release();
        // musicPlayer must not be null here.
        musicPlayer.itemThread.interruptIfPlayId(musicPlayer.playId);
        return true;
    }

    /**
     * Error of a side player (beep): only that player is freed.
     */
    public static boolean handleSecondaryPlayerError(MusicPlayerImpl musicPlayer, Uri uri, MediaPlayer player, int what, int extra) {
        LOG.warn("Can't play side sound '{}': what={}, extra={}", uri, what, extra);
        player.release();
        return true;
    }

    /**
     * Runs on the player thread: replaces whatever plays by the given URI and starts it, silent
     * while the device is muted.
     */
    public static void playUri(MusicPlayerImpl musicPlayer, ExoPlayer player, Uri uri) {
        player.setMediaItem(MediaItem.fromUri(uri));
        // Mute is read once, when the track starts; later mute changes don't reach this track
        // here.
        player.setVolume(VolumeHolder.isMuted() ? 0 : 1);
        player.prepare();
        player.play();
    }

    @Override
    public void play(String uri, int playId) {
        // playId is set before the track is posted, so end and error events of the new track
        // report it.
        this.playId = playId;
        LOG.debug("Playing music '{}'", uri);
        wrapper.post(() -> playUri(this, wrapper.getPlayer(), Uri.parse(uri)));
    }

    @Override
    public void pause() {
        wrapper.pause();
    }

    @Override
    public void resume() {
        wrapper.play();
    }

    @Override
    public void stop() {
        wrapper.post(() -> {
            // After stop and clearMediaItems the player is idle, so isLoaded is false and
            // getCurrentPosition gives -1.
            wrapper.getPlayer().stop();
            wrapper.getPlayer().clearMediaItems();
        });
    }

    @Override
    public int getCurrentPosition() {
        try {
            return wrapper.isLoaded() ? (int) wrapper.getCurrentPosition() : -1;
        } catch (IllegalStateException e) {
            // released
            return -1;
        }
    }

    @Override
    public int getDuration() {
        try {
            long duration = wrapper.getDuration();
            // An unknown or negative duration is reported as 0.
            return duration == C.TIME_UNSET || duration < 0 ? 0 : (int) duration;
        } catch (IllegalStateException e) {
            // released
            return 0;
        }
    }

    @Override
    public void release() {
        wrapper.release();
    }

    private class PlayerListener implements Player.Listener {

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            if (playbackState == Player.STATE_ENDED) {
                // Only STATE_ENDED interrupts; the idle state reached through stop does not.
                itemThread.interruptIfPlayId(playId);
            }
        }

        @Override
        public void onPlayerError(PlaybackException error) {
            LOG.warn("Can't play music", error);
            itemThread.interruptIfPlayId(playId);
        }
    }
}
