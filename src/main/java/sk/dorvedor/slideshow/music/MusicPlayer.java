package sk.dorvedor.slideshow.music;

/**
 * Plays audio (files or streams) for one item thread. When the played track ends or fails, the
 * player interrupts its item thread if that track's playId is still the current one.
 */
public interface MusicPlayer {

    /**
     * Starts playing the given URI (for example "file:///sdcard/slideshow/a.mp3" or a stream URL).
     */
    void play(String uri, int playId);

    void pause();

    void resume();

    /**
     * stop unloads the track; getCurrentPosition then gives -1 until the next play.
     */
    void stop();

    /**
     * Playback position in milliseconds, or -1 when nothing is loaded.
     */
    int getCurrentPosition();

    /**
     * Duration in milliseconds, or 0 when unknown.
     */
    int getDuration();

    /**
     * Frees the player; the instance can't be used afterwards.
     */
    void release();
}
