/*
 * Playback contract for the GUI: prepare loads the video to show, prepareNext may load the
 * following one in advance, and the listeners receive each video's play id, or the prepared
 * signal, when it finishes, fails or becomes ready.
 */
package sk.dorvedor.slideshow.gui.video;

import android.media.MediaPlayer;

import sk.dorvedor.slideshow.utils.Consumer;

/**
 * Interface for video view to be used in GUI layer.
 */
public interface VideoViewInterface {

    int getCurrentPosition();

    int getDuration();

    void mute();

    void pause();

    void prepare(String url, int playId);

    void prepareNext(String url, int playId);

    boolean requestFocus();

    void resume();

    void setOnCompletionListener(Consumer<Integer> onCompletionListener);

    void setOnErrorListener(Consumer<Integer> onErrorListener);

    void setOnPreparedListener(MediaPlayer.OnPreparedListener onPreparedListener);

    void setVolume(int targetVolume);

    void start();

    void stopPlayback();

    void unMute();
}
