package sk.dorvedor.slideshow.gui;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;

import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.utils.YouTubePlayerTracker;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.VolumeHolder;

/**
 * YouTube player (IFrame player of androidyoutubeplayer) inside a panel. All methods except the
 * position getters must run on the UI thread. When a video ends or fails, the item thread is
 * interrupted if that video's playId is still current.
 */
public class YouTubeViewWrapper {

    private static final Logger LOG = LoggerFactory.getLogger(YouTubeViewWrapper.class);

    private final YouTubePlayerView playerView;
    private final ItemThread itemThread;
    private final YouTubePlayerTracker tracker = new YouTubePlayerTracker();

    private YouTubePlayer player;
    /**
     * Video to start once the player is ready, or null.
     */
    private String pendingVideoId;
    /**
     * Video cued in advance while the view was hidden, or null.
     */
    private String cuedVideoId;
    private int playId;
    private int volume;

    public YouTubeViewWrapper(RelativeLayout layout, ItemThread itemThread) {
        this.itemThread = itemThread;
        playerView = new YouTubePlayerView(ContextHolder.CONTEXT);
        playerView.setEnableAutomaticInitialization(false);
        playerView.setVisibility(View.GONE);
        layout.addView(playerView, 0, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        playerView.addYouTubePlayerListener(tracker);
        playerView.initialize(new PlayerListener(), new IFramePlayerOptions.Builder().controls(0).rel(0).build());
    }

    /**
     * Cues the next video while the view is hidden, so it starts faster; a playing video is not
     * disturbed.
     */
    public void prepare(String videoId, int volume, int playId) {
        if (player != null && playerView.getVisibility() != View.VISIBLE) {
            player.cueVideo(videoId, 0);
            cuedVideoId = videoId;
        }
    }

    /**
     * Shows the view and plays the video from its start.
     *
     * @param apiKey not needed by the IFrame player
     */
    public void play(String videoId, String apiKey, int volume, int playId) {
        this.playId = playId;
        this.volume = volume;
        playerView.setVisibility(View.VISIBLE);
        if (player == null) {
            pendingVideoId = videoId;
            return;
        }
        start(videoId);
    }

    private void start(String videoId) {
        applyVolume();
        if (videoId.equals(cuedVideoId)) {
            player.play();
        } else {
            player.loadVideo(videoId, 0);
        }
        cuedVideoId = null;
    }

    private void applyVolume() {
        if (volume == 0 || VolumeHolder.isMuted()) {
            player.mute();
        } else {
            player.unMute();
            player.setVolume(volume);
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    public void resume() {
        if (player != null) {
            player.play();
        }
    }

    public void hide() {
        pendingVideoId = null;
        pause();
        playerView.setVisibility(View.GONE);
    }

    public void mute() {
        if (player != null) {
            player.mute();
        }
    }

    public void unMute() {
        if (player != null && volume != 0) {
            player.unMute();
        }
    }

    /**
     * Duration in milliseconds, 0 while unknown.
     */
    public int getDuration() {
        return Math.round(tracker.getVideoDuration() * 1000);
    }

    /**
     * Position in milliseconds.
     */
    public int getCurrentPosition() {
        return Math.round(tracker.getCurrentSecond() * 1000);
    }

    private class PlayerListener extends AbstractYouTubePlayerListener {

        @Override
        public void onReady(@NonNull YouTubePlayer youTubePlayer) {
            player = youTubePlayer;
            if (pendingVideoId != null) {
                start(pendingVideoId);
                pendingVideoId = null;
            }
        }

        @Override
        public void onStateChange(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerState state) {
            if (state == PlayerConstants.PlayerState.ENDED && playerView.getVisibility() == View.VISIBLE) {
                itemThread.interruptIfPlayId(playId);
            }
        }

        @Override
        public void onError(@NonNull YouTubePlayer youTubePlayer, @NonNull PlayerConstants.PlayerError error) {
            LOG.warn("Can't play YouTube video: {}", error);
            itemThread.interruptIfPlayId(playId);
        }
    }
}
