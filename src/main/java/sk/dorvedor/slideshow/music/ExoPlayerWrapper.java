package sk.dorvedor.slideshow.music;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;

/**
 * Owns an ExoPlayer that lives on its own looper thread. ExoPlayer may be used only from that
 * thread, so every call from other threads is posted there (reads wait for the answer).
 */
public class ExoPlayerWrapper {

    private static final Logger LOG = LoggerFactory.getLogger(ExoPlayerWrapper.class);

    private final HandlerThread thread;
    private final Handler handler;
    private final ExoPlayer player;

    public ExoPlayerWrapper(String name, Player.Listener listener) {
        // Each wrapper has its own looper thread, which ends only through release.
        thread = new HandlerThread(name);
        thread.start();
        handler = new Handler(thread.getLooper());
        // The constructor blocks until the player is built on its own thread. setLooper makes the
        // player, and the listener's callbacks, run there.
        player = callOnPlayerThread(() -> {
            ExoPlayer exoPlayer = new ExoPlayer.Builder(ContextHolder.CONTEXT).setLooper(thread.getLooper()).build();
            exoPlayer.addListener(listener);
            return exoPlayer;
        });
    }

    /**
     * Current position in milliseconds.
     */
    public static Object firstPlayerCall(ExoPlayerWrapper wrapper) {
        return wrapper.player.getCurrentPosition();
    }

    /**
     * Duration in milliseconds, or C.TIME_UNSET when unknown.
     */
    public static Object secondPlayerCall(ExoPlayerWrapper wrapper) {
        return wrapper.player.getDuration();
    }

    /**
     * True while media is loaded (not idle).
     */
    public static Object thirdPlayerCall(ExoPlayerWrapper wrapper) {
        return wrapper.player.getPlaybackState() != Player.STATE_IDLE;
    }

    /**
     * Blocks the caller until the task has run. Any failure is rethrown as IllegalStateException,
     * which MusicPlayerImpl treats as a released player.
     */
    private <T> T callOnPlayerThread(Callable<T> callable) {
        FutureTask<T> task = new FutureTask<>(callable);
        // Running in place on the player thread avoids waiting for a task queued behind us.
        if (Looper.myLooper() == thread.getLooper()) {
            task.run();
        } else if (!handler.post(task)) {
            throw new IllegalStateException("Player thread '" + thread.getName() + "' has ended");
        }
        try {
            return task.get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the calling thread still sees its interrupt.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while calling the player", e);
        } catch (ExecutionException e) {
            throw new IllegalStateException("Player call failed", e.getCause());
        }
    }

    /**
     * The ExoPlayer may be touched only on the player thread; use post for that.
     */
    public ExoPlayer getPlayer() {
        return player;
    }

    public long getCurrentPosition() {
        return (Long) callOnPlayerThread(() -> firstPlayerCall(this));
    }

    public long getDuration() {
        return (Long) callOnPlayerThread(() -> secondPlayerCall(this));
    }

    public boolean isLoaded() {
        return (Boolean) callOnPlayerThread(() -> thirdPlayerCall(this));
    }

    /**
     * Fire-and-forget: nothing waits for the result, and after release the call is dropped without
     * notice.
     */
    public void play() {
        handler.post(player::play);
    }

    public void pause() {
        handler.post(player::pause);
    }

    /**
     * Runs the task on the player thread.
     */
    public void post(Runnable task) {
        handler.post(task);
    }

    public void release() {
        // Releasing and quitting in one task runs them after all tasks already queued.
        handler.post(() -> {
            player.release();
            thread.quitSafely();
            LOG.debug("Player thread '{}' released", thread.getName());
        });
    }
}
