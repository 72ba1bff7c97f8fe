package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Network stream (URL) played in the video view for the item length.
 */
public class StreamToPlay extends ToPlay {

    /**
     * A length of 0 means playing until the end (at most VIDEO_TIMEOUT seconds).
     */
    @Override
    public int getLength() {
        // Any length of 0 or less falls back to the timeout, not only exactly 0.
        return super.getLength() > 0 ? super.getLength() : UserSettings.VIDEO_TIMEOUT.getInteger();
    }

    @Override
    public void play(final ShowHelper showHelper) {
        // Description and text color are null when there is no item.
        showHelper.showStream(getContent(), getMusicType(), getProperty("descText"), getProperty("textColor"), getPlayId());
    }
}
