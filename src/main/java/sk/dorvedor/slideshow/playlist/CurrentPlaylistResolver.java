package sk.dorvedor.slideshow.playlist;

import java.sql.SQLException;
import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Decides which playlist a panel (or, without a panel, the background audio) plays now.
 * <ul>
 * <li>A playlist set by hand wins until it is cleared or finished. One chosen from the stored
 * playlists also expires MANUAL_PLAYLIST_TIMEOUT seconds after it was set (no timeout if the
 * setting is empty or not positive).</li>
 * <li>Otherwise the playlist_schedule row matching now with the highest priority (then the
 * highest id) is played; a finished PLAY_ONCE playlist stays finished until the schedule
 * changes.</li>
 * <li>With nothing scheduled the panel plays the empty playlist.</li>
 * </ul>
 */
public class CurrentPlaylistResolver {

    private static final Logger LOG = LoggerFactory.getLogger(CurrentPlaylistResolver.class);

    private final ItemThread itemThread;
    private final boolean audio;
    private final Integer panelItemId;

    private PlaylistWrapper setPlaylist;
    /** System.nanoTime() after which the set playlist expires, or null for never */
    private Long setPlaylistExpires;
    /**
     * The id of the last scheduled playlist. The wrapper is rebuilt only when the schedule picks
     * another id, so a finished PLAY_ONCE wrapper keeps its state.
     */
    private Long scheduledId;
    private PlaylistWrapper scheduledPlaylist;
    private PlaylistWrapper currentPlaylist;

    /**
     * @param itemThread thread playing the playlists, switched at once when a playlist is set
     * @param panelItem panel, or null for the background audio playlist
     */
    public CurrentPlaylistResolver(final ItemThread itemThread, final PanelItem panelItem) {
        this.itemThread = itemThread;
        this.audio = panelItem == null;
        this.panelItemId = panelItem == null ? null : panelItem.getId();
    }

    private static PlaylistWrapper createWrapper(final Playlist playlist) {
        return playlist.getAction() == PlaylistAction.PLAY_ONCE
                ? new PlayOnceEntityPlaylistWrapper(playlist)
                : new EntityPlaylistWrapper(playlist);
    }

    /**
     * Resolves the playlist to play now; called by the item thread before each item.
     */
    public synchronized PlaylistWrapper resolveCurrentPlaylist() {
        if (setPlaylist != null) {
            if (!setPlaylist.isFinished()
                    && (setPlaylistExpires == null || System.nanoTime() - setPlaylistExpires < 0)) {
                return currentPlaylist = setPlaylist;
            }
            LOG.info("Playlist '{}' set by hand ended, returning to the scheduled one", setPlaylist.getName());
            setPlaylist = null;
            setPlaylistExpires = null;
        }
        return currentPlaylist = resolveScheduledPlaylist();
    }

    private PlaylistWrapper resolveScheduledPlaylist() {
        // A panel without id (the stand-in panel of a missing layout) has no schedule
        if (!audio && panelItemId == null) {
            scheduledId = null;
            return scheduledPlaylist = new EmptyPlaylistWrapper();
        }
        try {
            final Long id = PlaylistScheduleDao.getInstance().getPlaylistForDateTime(LocalDateTime.now(), panelItemId);
            if (id == null) {
                scheduledId = null;
                scheduledPlaylist = new EmptyPlaylistWrapper();
            } else if (!id.equals(scheduledId) || scheduledPlaylist == null) {
                final Playlist playlist = PlaylistDao.getInstance().get(id);
                scheduledPlaylist = playlist == null ? new EmptyPlaylistWrapper() : createWrapper(playlist);
                scheduledId = id;
            }
        } catch (SQLException ex) {
            LOG.error("Can't resolve scheduled playlist of panel [{}]", panelItemId, ex);
            // On a database error the last scheduled playlist keeps playing; the empty playlist is
            // used only when there is none yet.
            if (scheduledPlaylist == null) {
                scheduledPlaylist = new EmptyPlaylistWrapper();
            }
        }
        return scheduledPlaylist.isFinished() ? new EmptyPlaylistWrapper() : scheduledPlaylist;
    }

    /**
     * @return playlist resolved last (resolved now if there is none yet)
     */
    public synchronized PlaylistWrapper getCurrentPlaylist() {
        return currentPlaylist != null ? currentPlaylist : resolveCurrentPlaylist();
    }

    /**
     * Plays a stored playlist instead of the scheduled one, until it times out, finishes or is
     * cleared.
     */
    public void setPlaylist(final Long playlistId) {
        // The database lookup runs outside the lock; only the final assignment in
        // setPlaylist(wrapper, timeout) is synchronized.
        final Playlist playlist;
        try {
            playlist = PlaylistDao.getInstance().get(playlistId);
        } catch (SQLException ex) {
            LOG.error("Can't set playlist [{}]", playlistId, ex);
            return;
        }
        if (playlist == null) {
            LOG.warn("Playlist [{}] to set doesn't exist", playlistId);
            return;
        }
        final Integer timeout = UserSettings.MANUAL_PLAYLIST_TIMEOUT.getInteger();
        // Example: 300 sets an expiry 300 seconds ahead. Empty, 0 or negative means no timeout.
        setPlaylist(createWrapper(playlist), timeout != null && timeout > 0 ? timeout : null);
    }

    /**
     * Plays the given playlist instead of the scheduled one, until it finishes or is cleared.
     */
    public void setPlaylist(final PlaylistWrapper playlist) {
        setPlaylist(playlist, null);
    }

    private void setPlaylist(final PlaylistWrapper playlist, final Integer timeoutSeconds) {
        // switchNow runs after the lock is released, so the interrupted item thread can call
        // resolveCurrentPlaylist without waiting.
        synchronized (this) {
            LOG.info("Setting playlist '{}'", playlist.getName());
            setPlaylist = playlist;
            // Multiplying by a long literal keeps the product in long: 300 s gives 300,000,000,000
            // ns without int overflow.
            setPlaylistExpires = timeoutSeconds == null ? null : System.nanoTime() + timeoutSeconds * 1000000000L;
            currentPlaylist = playlist;
        }
        switchNow();
    }

    /**
     * Goes back to the scheduled playlist.
     */
    public void clearSetPlaylist() {
        synchronized (this) {
            if (setPlaylist == null) {
                // With nothing set there is no switch, and the current item keeps playing.
                return;
            }
            setPlaylist = null;
            setPlaylistExpires = null;
            // Null makes getCurrentPlaylist resolve again instead of returning the cleared
            // playlist.
            currentPlaylist = null;
        }
        switchNow();
    }

    /**
     * @return true while a playlist set by hand is played
     */
    public synchronized boolean isSetPlaylist() {
        // Expired or finished playlists are only reported here; they are cleared by
        // resolveCurrentPlaylist.
        return setPlaylist != null && !setPlaylist.isFinished()
                && (setPlaylistExpires == null || System.nanoTime() - setPlaylistExpires < 0);
    }

    private void switchNow() {
        // Drops the preloaded item of the old playlist and ends the item shown now
        itemThread.clearNext();
        itemThread.interrupt();
    }
}
