package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Audio file. The background audio thread plays it with its music player; on a display panel it
 * is played, with sound, by the video view.
 */
public class AudioToPlay extends ToPlay {

    /**
     * A length of 0 means playing until the end (at most VIDEO_TIMEOUT seconds).
     */
    @Override
    public int getLength() {
        // A negative length is treated like 0 and also falls back to the timeout.
        return super.getLength() > 0 ? super.getLength() : UserSettings.VIDEO_TIMEOUT.getInteger();
    }

    @Override
    public void play(final ShowHelper showHelper) {
        // The video view plays the audio file, so its sound is heard on a display panel.
        showHelper.showVideo(getContent(), MusicType.VIDEO, null, null, getPlayId());
    }
}
