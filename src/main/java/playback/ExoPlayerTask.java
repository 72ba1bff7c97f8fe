/*
 * Runnable that starts or pauses the stored ExoPlayer, depending on the mode fixed at
 * construction.
 */
package playback;

import androidx.media3.exoplayer.ExoPlayer;

public final class ExoPlayerTask implements Runnable {
    public final ExoPlayer player;
    public final int mode;

    public ExoPlayerTask(ExoPlayer player, int mode) {
        this.mode = mode;
        this.player = player;
    }

    @Override
    public final void run() {
        // Only mode 0 plays; any other value pauses.
        switch (mode) {
            case 0:
                player.play();
                return;
            default:
                player.pause();
                return;
        }
    }
}
