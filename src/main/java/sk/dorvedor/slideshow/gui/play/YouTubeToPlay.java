package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * YouTube video; the content is its video id. Without a length it plays until it ends (at most
 * VIDEO_TIMEOUT seconds).
 */
public class YouTubeToPlay extends ToPlay {

    @Override
    public int getLength() {
        // Any length of 0 or less falls back to the timeout.
        return super.getLength() > 0 ? super.getLength() : UserSettings.VIDEO_TIMEOUT.getInteger();
    }

    @Override
    public void prepare(final ShowHelper showHelper) {
        // The music type is passed when preparing too, not only when showing.
        showHelper.prepareYouTube(getContent(), getMusicType(), getPlayId());
    }

    @Override
    public void play(final ShowHelper showHelper) {
        // preferredQuality is null when the item has none.
        showHelper.showYouTube(getContent(), getProperty("preferredQuality"), getMusicType(), getPlayId());
    }
}
