/*
 * Creates or edits a playlist's own fields. A GET with a "playlist" parameter loads that playlist,
 * copies its values into params for the form fields, and looks up the panels that show it and
 * whether a schedule uses it; with no such parameter, or on a database error, an empty Playlist is
 * used. A POST builds a fresh Playlist from the submitted values and validates the name and
 * number. It may update the duration of a linked item's single content entry, then either creates
 * the playlist and redirects to its content page or updates it and redirects to the list. The used
 * flag narrows the sound choices and disables deleting.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.PanelItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.PlaylistScheduleDao;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Playlist field edit form.
 */
public class PlaylistFormPage extends AbstractFormPage {

    /**
     * Panels that show this playlist; it stays null for a new playlist and is listed only when
     * set.
     */
    private List<PanelItem> usedOnPanels;
    /**
     * Whether a schedule uses the playlist; it is set only while loading on GET.
     */
    private boolean used;
    private Playlist playlist;

    public PlaylistFormPage(final NanoHTTPD.Method method, final Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getPageHeader() {
        // A null id marks a playlist that is not yet saved.
        if (playlist.getId() == null) {
            return Localization.getString("playlist_add_new");
        } else {
            final StringBuilder builder = new StringBuilder();
            builder.append(Localization.getString("playlist_edit")).append(" ");
            return builder.append(escapeHTML(playlist.getName())).toString();
        }
    }

    @Override
    protected void writePage(final StringBuilder builder) {
        // A playlist linked to an item gets a read-only name and an extra duration field.
        if (playlist.getLinkedItemId() != null) {
            builder.append("<p>").append(Localization.getString("playlist_linked_item_help")).append("</p>");
        }

        builder.append("<form method='post' class='longText'>");
        if (playlist.getId() != null) {
            // Only existing playlists send their id back, which is how processPost tells an update
            // from a create.
            builder.append("<input type='hidden' name='id' value='")
                    .append(playlist.getId())
                    .append("'/>");
        }
        builder.append("<table>");
        writeFormTableLine(builder, "name", playlist.getLinkedItemId() == null ? "text" : "text' readonly='true", Localization.getString("name2"));
        if (playlist.getLinkedItemId() != null) {
            writeFormTableLine(builder, "duration", "number' min='1", Localization.getString("content_duration"), Localization.getString("playlist_duration_help"));
        }
        writeFormTableLine(builder, "number", "number' min='0' max='12", Localization.getString("number"), Localization.getString("playlist_number_help"));

        builder.append("<tr><td>").append(Localization.getString("sound")).append(": </td><td>"
                + "<select name='music'>");
        final MusicType[] order;
        // New or unused playlists may choose any sound type. A used audio playlist stays audio,
        // and a used playlist without audio may switch only between none and video.
        if (playlist.getId() == null || !used) {
            order = MusicType.values();
        } else if (playlist.getMusic() == MusicType.AUDIO) {
            order = new MusicType[]{MusicType.AUDIO};
        } else {
            order = new MusicType[]{MusicType.NONE, MusicType.VIDEO};
        }
        for (final MusicType musicType : order) {
            builder.append("<option value='").append(musicType.toString())
                    .append("' ").append(musicType == playlist.getMusic() ? "selected" : "")
                    .append(">").append(Localization.getString(musicType.getDesc()))
                    .append("</option>");
        }
        builder.append("</select>").append("</td></tr>");

        builder.append("<tr><td>").append(Localization.getString("playlist_action")).append(": </td><td><select name='action'>");
        final PlaylistAction[] playlistActions = PlaylistAction.values();
        for (final PlaylistAction playlistAction : playlistActions) {
            builder.append("<option value='").append(playlistAction.toString())
                    .append("' ").append(playlistAction == playlist.getAction() ? "selected" : "")
                    .append(">").append(Localization.getString("playlist_action_" + playlistAction))
                    .append("</option>");
        }
        builder.append("</select>");
        builder.append("<span class='tooltip'><span class='link'>?</span>"
                + "<span class='tooltip-content'>");
        builder.append(Localization.getString("playlist_action_help"));
        builder.append("</span></span> ");
        builder.append("</td></tr>");

        // The browser limits the sync code to 100 letters, digits and spaces; the server does not
        // check this again.
        writeFormTableLine(builder, "sync_code", "text' maxlength='100' pattern='[A-Za-z0-9 ]*",
                Localization.getString("sync_code"), Localization.getString("sync_code_help"));

        if (usedOnPanels != null) {
            builder.append("<tr><td>")
                    .append(Localization.getString("used_on_panels")).append(":<br>");
            builder.append("<span class='tooltip'><span class='link'>?</span>"
                    + "<span class='tooltip-content'>");
            builder.append(Localization.getString("used_on_panels_help"));
            builder.append("</span></span> ");
            builder.append("</td><td>");
            for (final PanelItem item : usedOnPanels) {
                builder.append(escapeHTML(item.getName()));
                builder.append(" <a href='/screen_layout/panel/schedule?panelId=");
                builder.append(item.getId());
                builder.append("' class='link-icon'>&#128279;</a>");
                builder.append("<br>");
            }
            builder.append("</td></tr>");
        }

        builder.append("</table><br>"
                + "<input type='submit' class='button' value='");
        builder.append(Localization.getString("save"));
        builder.append("'/>"
                + "<a href='/playlists' class='button'>");
        builder.append(Localization.getString("back"));
        builder.append("</a>");
        // Linked playlists link back to their item. Other saved playlists link to their content
        // editor and get a delete button, which is disabled while the playlist is used.
        if (playlist.getLinkedItemId() != null) {
            builder.append("<a href='/items/edit?item=");
            builder.append(playlist.getLinkedItemId());
            builder.append("' class='button'>");
            builder.append(Localization.getString("edit_item"));
            builder.append("</a>"
                    + "</form><br>");
        } else if (playlist.getId() != null) {
            builder.append("<a href='/playlist?id=");
            builder.append(playlist.getId());
            builder.append("' class='button'>");
            builder.append(Localization.getString("edit_items"));
            builder.append("</a>"
                    + "</form><br>");
            if (used) {
                builder.append("<span class='button disabled'>");
                builder.append(Localization.getString("delete"));
                builder.append("</span> <span class='tooltip'><span class='link'>?</span>"
                        + "<span class='tooltip-content'>");
                builder.append(Localization.getString("cant_delete_used_on_panels"));
                builder.append("</span></span>");
            } else {
                builder.append("<a href='/playlist/delete?playlist=");
                builder.append(playlist.getId());
                builder.append("' class='button'>");
                builder.append(Localization.getString("delete"));
                builder.append("</a>");
            }
        }
    }

    /**
     * Acts only when a non-empty duration was sent, which the form does only for linked playlists.
     * It reads the content entry fetched with index 0, changes its duration and writes back a
     * one-element list as the whole content.
     */
    private void processDurationField() throws SQLException {
        final String durationText = params.get("duration");
        if (durationText != null && !durationText.isEmpty()) {
            final Couple<Long, Integer> item = ContentDao.getInstance().get(playlist.getId(), 0);
            item.setSecond(Integer.parseInt(durationText));
            ContentDao.getInstance().updatePlaylist(playlist.getId(), Collections.singletonList(item));
        }
    }

    private void processGet() {
        if (params.containsKey("playlist")) {
            try {
                playlist = PlaylistDao.getInstance().get(Long.parseLong(params.get("playlist")));

                // Copies the stored values into params so the form fields show them; a missing
                // number becomes an empty string.
                params.put("name", playlist.getName());
                params.put("number", playlist.getNumber() == null ? "" : playlist.getNumber().toString());
                params.put("music", playlist.getMusic().toString());
                params.put("sync_code", playlist.getProperties().get("sync_code"));

                usedOnPanels = PanelItemDao.getInstance().getUsedWithPlaylist(playlist.getId());
                used = PlaylistScheduleDao.getInstance().isPlaylistUsed(playlist.getId());

                if (playlist.getLinkedItemId() != null) {
                    // For a linked playlist, the duration of its entry at index 0 fills the form's
                    // duration field.
                    params.put("duration", ContentDao.getInstance().getItem(playlist.getId(), 0).getSecond().toString());
                }
                // Returns early so the loaded playlist is not replaced by the empty one below.
                return;
            } catch (SQLException ex) {
                // On a database error the form shows an empty new playlist with a general error.
                LOG.warn("Can't get item", ex);
                addError("_ROOT_", Localization.getString("database_error"));
            }
        }
        playlist = new Playlist();
    }

    private String processName() {
        // The name is trimmed, so a name of only spaces counts as empty and adds an error.
        String name = params.get("name").trim();
        if (name.isEmpty()) {
            addError("name", Localization.getString("name2_empty"));
        }
        return name;
    }

    /**
     * An empty number gives null, and text that is not a number such as "abc" adds an error and
     * also gives null.
     */
    private Integer processNumber() {
        final String numberText = params.get("number");
        if (numberText.isEmpty()) {
            return null;
        } else {
            try {
                return Integer.parseInt(numberText);
            } catch (NumberFormatException ex) {
                addError("number", Localization.getString("number_bad_format"));
                return null;
            }
        }
    }

    private void processPost() {
        final Long id = params.containsKey("id")
                ? Long.parseLong(params.get("id"))
                : null;
        final String name = processName();
        final Integer number = processNumber();
        final MusicType musicType = MusicType.valueOf(params.get("music"));
        // These values must match the enum constant names, or valueOf throws.
        final PlaylistAction action = PlaylistAction.valueOf(params.get("action"));

        playlist = new Playlist(id, number, name, musicType, action);
        final String syncCode = params.get("sync_code");
        if (syncCode != null && !syncCode.isEmpty()) {
            playlist.getProperties().put("sync_code", syncCode);
        }
        try {
            processDurationField();
            if (!hasAnyErrors()) {
                final String target;
                if (playlist.getId() == null) {
                    // The content page URL is built from the value that create returns.
                    target = "/playlist?id=" + PlaylistDao.getInstance().create(playlist);
                } else {
                    PlaylistDao.getInstance().update(playlist);
                    target = "/playlists";
                }
                redirectTo = target;
            } else {
                // On validation errors the panel list is reloaded so the form shown again still
                // lists the panels.
                if (id != null) {
                    usedOnPanels = PanelItemDao.getInstance().getUsedWithPlaylist(id);
                }
            }
        } catch (SQLException ex) {
            LOG.error("Can't insert/update playlist: {}", playlist, ex);
            addError("_ROOT_", Localization.getString("database_error"));
        }
    }

    @Override
    protected void process() {
        if (isGet()) {
            processGet();
        } else {
            processPost();
        }
    }
}
