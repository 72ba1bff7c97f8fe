/*
 * Renders the playlist list page and switches the active playlist. On ?activate=<id>, process
 * loads that playlist and gives its id to the audio thread's resolver when the music type is
 * AUDIO, otherwise to the main thread's resolver. writePage then reads the current playlist from
 * both resolvers to mark active rows. It offers switch links only for non-empty playlists and adds
 * edit links for admins. Database errors in process are recorded as a root error, while those in
 * writePage are written into the page as an error bubble.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.playlist.EntityPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.utils.FileFilterUtils;

public class PlaylistsPage extends AbstractFormPage {
    /**
     * Decides what is shown and allowed: isNotUser gates activation and switch links, isAdmin
     * gates the add, schedule and edit links and their extra columns.
     */
    private final AccessUser user;

    public PlaylistsPage(AccessUser user, Map<String, String> params) {
        // The page always runs as GET, whatever the request method was.
        super(NanoHTTPD.Method.GET, params);
        this.user = user;
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("playlists");
    }

    @Override
    protected void process() {
        // The permission is checked here as well as when the link is drawn, so an activate
        // parameter from a user failing isNotUser is ignored; a non-numeric value throws
        // NumberFormatException out of process.
        if (params.containsKey("activate") && user.isNotUser()) {
            Long playlistId = Long.parseLong(params.get("activate"));
            try {
                // The playlist's music type picks the thread: AUDIO goes to the audio item thread,
                // any other type to the main item thread.
                Playlist playlist = PlaylistDao.getInstance().get(playlistId);
                (playlist.getMusic() == MusicType.AUDIO
                        ? PlatformDependentFactory.getAudioItemThread().getCurrentPlaylistResolver()
                        : PlatformDependentFactory.getMainItemThread().getCurrentPlaylistResolver()).setPlaylist(playlistId);
            } catch (SQLException ex) {
                LOG.error("Can't get data from DB", ex);
                addError("_ROOT_", Localization.getString("database_error"));
            }
        }
    }

    @Override
    protected void writePage(StringBuilder page) {
        page.append("<i>").append(Localization.getString("playlists_help")).append("</i><br><br>");
        if (user.isAdmin()) {
            page.append("<a class='button' href='/playlists/edit'>");
            page.append(Localization.getString("playlist_add_new"));
            page.append("</a>");
            page.append("<a class='button' href='/playlists/audio/schedule'>");
            page.append(Localization.getString("audio_playlist_schedule"));
            page.append("</a>");
        }
        try {
            List<Playlist> playlists = PlaylistDao.getInstance().getAll();
            if (!playlists.isEmpty()) {
                // An id is kept only when the current playlist is an EntityPlaylistWrapper; any
                // other wrapper gives null, and equals(null) is false, so then no row matches as
                // active.
                PlaylistWrapper mainPlaylist = PlatformDependentFactory.getMainItemThread().getCurrentPlaylistResolver().getCurrentPlaylist();
                Long mainPlaylistId = mainPlaylist instanceof EntityPlaylistWrapper ? mainPlaylist.getId() : null;
                PlaylistWrapper audioPlaylist = PlatformDependentFactory.getAudioItemThread().getCurrentPlaylistResolver().getCurrentPlaylist();
                Long audioPlaylistId = audioPlaylist instanceof EntityPlaylistWrapper ? audioPlaylist.getId() : null;

                page.append("<table class='styledTable'><thead><tr><th>");
                page.append(Localization.getString("name2"));
                page.append("</th><th>");
                page.append(Localization.getString("number"));
                page.append("</th>");
                page.append("<th>");
                page.append(Localization.getString("sound"));
                page.append("</th><th></th>");
                // The two extra admin header cells match the edit-playlist and edit-items cells
                // added to each row below.
                page.append(user.isAdmin() ? "<th></th><th></th>" : "");
                page.append("</thead>");

                for (Playlist playlist : playlists) {
                    // The name is HTML-escaped; a null number is shown as an empty cell.
                    page.append("<tr><td>").append(escapeHTML(playlist.getName())).append("</td><td>")
                            .append(playlist.getNumber() != null ? playlist.getNumber() : "")
                            .append("</td><td>")
                            .append(Localization.getString(playlist.getMusic().getDesc()))
                            .append("</td><td>");
                    // A row is active if it matches either thread's current playlist; active rows
                    // get no switch link.
                    if (playlist.getId().equals(mainPlaylistId) || playlist.getId().equals(audioPlaylistId)) {
                        page.append(Localization.getString("active"));
                    } else if (user.isNotUser()) {
                        // Rows for users failing isNotUser leave this cell empty.
                        if (!isPlaylistEmpty(playlist.getId())) {
                            page.append("<a class='link' href='/playlists?activate=").append(playlist.getId()).append("'>");
                            if (playlist.getMusic() == MusicType.AUDIO) {
                                page.append(Localization.getString("playlist_audio_switch_to"));
                            } else {
                                page.append(Localization.getString("playlist_switch_to"));
                            }

                            page.append("</a>");
                        } else {
                            page.append(Localization.getString("playlist_empty"));
                        }
                    }
                    if (user.isAdmin()) {
                        page.append("</td><td><a class='link' href='/playlists/edit?playlist=").append(playlist.getId()).append("'>");
                        page.append(Localization.getString("edit_playlist"));
                        page.append("</a></td><td>");
                        // The item-editing link appears only for playlists not linked to an item;
                        // otherwise the cell stays empty so column counts still match.
                        if (playlist.getLinkedItemId() == null) {
                            page.append("<a class='link' href='/playlist?id=").append(playlist.getId()).append("'>");
                            page.append(Localization.getString("edit_items"));
                            page.append("</a>");
                        }
                    }
                    page.append("</td></tr>");
                }
                page.append("</table>");
            } else {
                page.append("<div>");
                page.append(Localization.getString("playlist_no_created"));
                page.append("</div>");
            }
        } catch (SQLException ex) {
            // Any HTML appended before the failure stays in the page, followed by the error
            // bubble.
            LOG.error("Can't show playlists page", ex);
            page.append("<div class='errorBubble'>").append(Localization.getString("database_error")).append("</div>");
        }
    }

    /**
     * A playlist counts as empty when it has no items, or when every item is of type
     * ALPHABETICALLY, RANDOM or IMAGE and its file-name filter matches nothing in CONTENT_PATH.
     * Any other item type counts as content at once. Example: [IMAGE matching none, RANDOM
     * matching two files] returns false at the second item.
     */
    private boolean isPlaylistEmpty(Long playlistId) throws SQLException {
        List<Item> items = ContentDao.getInstance().getAllItems(playlistId);
        if (items.isEmpty()) {
            return true;
        }
        for (Item item : items) {
            if (item.getType() == ItemType.ALPHABETICALLY || item.getType() == ItemType.RANDOM || item.getType() == ItemType.IMAGE) {
                // The item's file name serves as the filter over the content directory; one
                // matching file is enough to treat the playlist as playable.
                if (!FileFilterUtils.getFileNamesForFilter(new File(FileConstants.CONTENT_PATH),
                        item.getFileName(), null, false).isEmpty()) {
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

}
