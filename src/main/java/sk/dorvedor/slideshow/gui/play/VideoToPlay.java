package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Video file, played with sound when the playlist's music type is VIDEO. The item ends when the
 * video does (the view interrupts the item thread) or after its length.
 */
public class VideoToPlay extends ToPlay {

    /**
     * A length of 0 means playing until the end (at most VIDEO_TIMEOUT seconds).
     */
    @Override
    public int getLength() {
        // Any length of 0 or less falls back to the timeout.
        return super.getLength() > 0 ? super.getLength() : UserSettings.VIDEO_TIMEOUT.getInteger();
    }

    @Override
    public void prepare(final ShowHelper showHelper) {
        // Preloads under the same play id that play uses, so both calls refer to this item.
        showHelper.prepareVideo(getContent(), getPlayId());
    }

    @Override
    public void play(final ShowHelper showHelper) {
        // Sound depends on the music type passed here.
        showHelper.showVideo(getContent(), getMusicType(), getProperty("descText"), getProperty("textColor"), getPlayId());
    }
}
