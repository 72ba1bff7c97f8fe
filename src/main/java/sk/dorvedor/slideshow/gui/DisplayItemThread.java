package sk.dorvedor.slideshow.gui;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.gui.click.ItemClickResolver;
import sk.dorvedor.slideshow.gui.play.AudioToPlay;
import sk.dorvedor.slideshow.gui.play.StreamToPlay;
import sk.dorvedor.slideshow.gui.play.ToPlay;
import sk.dorvedor.slideshow.gui.play.VideoToPlay;
import sk.dorvedor.slideshow.gui.play.YouTubeToPlay;
import sk.dorvedor.slideshow.item.CantShowException;
import sk.dorvedor.slideshow.playlist.CurrentPlaylistResolver;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Item thread of one panel: shows its items through the panel's {@link ShowHelper}.
 */
public class DisplayItemThread extends ItemThread {

    private static final Logger LOG = LoggerFactory.getLogger(DisplayItemThread.class);

    private final ShowHelper showHelper;

    /**
     * @param showHelper helper of the panel
     * @param panelItem panel this thread plays on
     * @param mainPanel true for the main panel of the layout
     */
    public DisplayItemThread(final ShowHelperImpl showHelper, final PanelItem panelItem, final boolean mainPanel) {
        super("DisplayItemThread " + panelItem.getName(), mainPanel);
        this.showHelper = showHelper;
        setCurrentPlaylistResolver(new CurrentPlaylistResolver(this, panelItem));
    }

    /**
     * For a thread without a panel (background audio).
     */
    protected DisplayItemThread(final String name) {
        super(name, false);
        // Subclasses without a panel must override playInternal, prepareInternal and
        // getFormattedPosition, which use the helper without a null check.
        this.showHelper = null;
        setCurrentPlaylistResolver(new CurrentPlaylistResolver(this, null));
    }

    public ShowHelper getShowHelper() {
        return showHelper;
    }

    /**
     * @return resolver of the click areas of the item shown now, or null if it has none
     */
    public ItemClickResolver getItemClickResolver() {
        // Read once into a local, so the null check and the call see the same item even if the
        // thread moves on.
        final ToPlay toPlay = currentToPlay;
        return toPlay == null ? null : toPlay.getItemClickResolver();
    }

    @Override
    public String getFormattedPosition() {
        final ToPlay toPlay = currentToPlay;
        if (toPlay instanceof VideoToPlay || toPlay instanceof StreamToPlay || toPlay instanceof AudioToPlay) {
            // Video, stream and audio items all play in the panel's video player.
            return formatPositionDuration(showHelper.getVideoCurrentPosition(), showHelper.getVideoDuration());
        } else if (toPlay instanceof YouTubeToPlay) {
            return formatPositionDuration(showHelper.getYouTubeCurrentPosition(), showHelper.geYouTubeDuration());
        }
        // Items without a timeline, such as images, show no position.
        return "";
    }

    @Override
    protected void playInternal(final ToPlay toPlay) throws CantShowException {
        // Counted before playing, so an item that fails to show is still counted.
        addToCounter(toPlay.getFileName());
        toPlay.play(showHelper);
    }

    @Override
    protected void prepareInternal(final ToPlay toPlay) {
        // Preloading is off unless PRELOAD_ITEMS_IN_PLAYLIST is set.
        if (!UserSettings.PRELOAD_ITEMS_IN_PLAYLIST.getBoolean()) {
            return;
        }
        try {
            toPlay.prepare(showHelper);
        } catch (Exception ex) {
            LOG.warn("Can't prepare {}", toPlay, ex);
        }
    }

    @Override
    public void pause() {
        super.pause();
        final ToPlay toPlay = currentToPlay;
        // The helper is null for the background audio thread, which pauses its own player after
        // calling this.
        if (showHelper == null) {
            return;
        }
        if (toPlay instanceof YouTubeToPlay) {
            showHelper.pauseYouTube();
        } else if (toPlay instanceof VideoToPlay || toPlay instanceof StreamToPlay || toPlay instanceof AudioToPlay) {
            showHelper.pauseVideo();
        }
    }

    @Override
    public void resume() {
        super.resume();
        final ToPlay toPlay = currentToPlay;
        if (showHelper == null) {
            return;
        }
        if (toPlay instanceof YouTubeToPlay) {
            showHelper.resumeYouTube();
        } else if (toPlay instanceof VideoToPlay || toPlay instanceof StreamToPlay || toPlay instanceof AudioToPlay) {
            showHelper.resumeVideo();
        }
    }

    @Override
    public void join() {
        super.join();
        // Closed only after super.join() has returned.
        if (showHelper != null) {
            showHelper.close();
        }
    }
}
