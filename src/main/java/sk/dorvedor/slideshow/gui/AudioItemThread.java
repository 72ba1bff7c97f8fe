package sk.dorvedor.slideshow.gui;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.gui.play.AudioToPlay;
import sk.dorvedor.slideshow.gui.play.NothingToPlay;
import sk.dorvedor.slideshow.gui.play.StreamToPlay;
import sk.dorvedor.slideshow.gui.play.ToPlay;
import sk.dorvedor.slideshow.gui.play.VideoToPlay;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.music.MusicPlayer;

/**
 * Item thread of the background audio playlist (the playlist scheduled without a panel). It plays
 * audio files, streams and the sound of video files with its music player.
 */
public class AudioItemThread extends DisplayItemThread {

    private final MusicPlayer musicPlayer;

    public AudioItemThread() {
        super("AudioItemThread");
        musicPlayer = PlatformDependentFactory.getMusicPlayer(this);
    }

    @Override
    public String getFormattedPosition() {
        // The position comes from the music player, because this thread has no show helper.
        return formatPositionDuration(musicPlayer.getCurrentPosition(), musicPlayer.getDuration());
    }

    @Override
    protected void playInternal(final ToPlay toPlay) throws CantShowException {
        if (toPlay instanceof AudioToPlay || toPlay instanceof VideoToPlay) {
            musicPlayer.play("file://" + toPlay.getContent(), toPlay.getPlayId());
        } else if (toPlay instanceof StreamToPlay) {
            musicPlayer.play(toPlay.getContent(), toPlay.getPlayId());
        } else if (toPlay instanceof NothingToPlay) {
            // An empty slot stops the music instead of letting the previous track go on.
            musicPlayer.stop();
        } else {
            // Images, web pages and other items have nothing to play as audio.
            throw new CantShowException("Can't play " + toPlay + " as background audio");
        }
    }

    @Override
    protected void prepareInternal(final ToPlay toPlay) {
        // The music player loads each track when it is played
    }

    @Override
    public void pause() {
        super.pause();
        musicPlayer.pause();
    }

    @Override
    public void resume() {
        super.resume();
        musicPlayer.resume();
    }

    @Override
    public void run() {
        super.run();
        // The player is released only after super.run() has returned, so nothing plays on a
        // released player.
        musicPlayer.release();
    }
}
