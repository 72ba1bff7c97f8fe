/*
 * Edits the ordered items of one playlist. Each request first loads the playlist from the "id"
 * parameter. A POST rebuilds the list of (item id, duration) pairs from the numbered fields item0,
 * length0, item1, length1 and so on, and replaces the playlist content with it in one ContentDao
 * call. writePage renders one row per current item with a hidden id and a duration input named by
 * its zero-based position, plus a final row whose select is named after the next free index, so a
 * chosen item arrives as the last entry on submit.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Playlist content edit form.
 */
public class PlaylistContentFormPage extends AbstractFormPage {

    private Playlist playlist;

    public PlaylistContentFormPage(final NanoHTTPD.Method method, final Map<String, String> params) {
        super(method, params);
    }

    /**
     * Walks every index from 0 to the highest found, skipping missing or empty item fields, so
     * rows removed in the browser leave gaps that simply drop out. For example item0=5,
     * length0=10, no item1, item2=7, length2="" gives [(5,10),(7,0)]. The list order follows the
     * indexes, which is what keeps the order set by the swap arrows.
     */
    private void processPost() {
        try {
            final List<Couple<Long, Integer>> newContent = new ArrayList<>();
            final int maxParams = getMaxFromParams();
            for (int i = 0; i <= maxParams; i++) {
                if (!params.containsKey("item" + i) || params.get("item" + i).isEmpty()) {
                    continue;
                }
                final long id = Long.parseLong(params.get("item" + i));

                final String lengthText = params.get("length" + i);
                // An empty duration is stored as 0.
                final Integer length = lengthText.isEmpty() ? 0 : Integer.parseInt(lengthText);
                newContent.add(new Couple<>(id, length));
            }
            ContentDao.getInstance().updatePlaylist(playlist.getId(), newContent);
            resultMessage = Localization.getString("playlist_edit_success");
        } catch (SQLException ex) {
            // Database errors on save are not shown as form errors; they abort the request.
            throw new RuntimeException("Can't update content for playlist ["
                    + params.get("id") + "]", ex);
        }
    }

    /**
     * Runs before POST handling, so both saving and rendering work on the loaded playlist; a
     * database failure becomes an IllegalArgumentException.
     */
    private void setPlaylistField() {
        try {
            playlist = PlaylistDao.getInstance().get(Long.parseLong(params.get("id")));
        } catch (SQLException ex) {
            throw new IllegalArgumentException("Can't show playlist page for ["
                    + params.get("id") + "]", ex);
        }
    }

    @Override
    protected String getPageHeader() {
        final StringBuilder builder = new StringBuilder();
        builder.append(Localization.getString("playlist")).append(" ");
        // The playlist name is escaped before it goes into the header.
        return builder.append(escapeHTML(playlist.getName())).toString();
    }

    @Override
    protected void writePage(final StringBuilder builder) {
        try {
            builder.append("<form method='post'>"
                    + "<table class='styledTable playlistEdit'>"
                    + "<thead><tr>"
                    + "<th></th><th>");
            builder.append(Localization.getString("item"));
            builder.append("</th>"
                    + "<th>").append(Localization.getString("type"));
            builder.append("</th>"
                    + "<th>").append(Localization.getString("path"));
            builder.append(" / ").append(Localization.getString("details"));
            builder.append("</th>"
                    + "<th>").append(Localization.getString("duration"));
            builder.append(" <span class='tooltip' style='font-weight:normal'><span class='link'>?</span>"
                    + "<span class='tooltip-content'>");
            builder.append(Localization.getString("playlist_duration_help"));
            builder.append("</span></span>");
            builder.append("</th>"
                    + "<th></th>"
                    + "</tr></thead>");

            // Each pair holds the item and its duration in seconds, in the stored order.
            final List<Couple<Item, Integer>> items = ContentDao.getInstance().getAllItemsSorted(playlist.getId());
            int i = 0;
            for (final Couple<Item, Integer> item : items) {
                appendItem(builder, i++, items.size(),
                        item.getFirst(), item.getSecond());
            }

            // Receives the existing list so the new row can take the index items.size().
            appendNewItem(builder, items);
            builder.append("</table><br>"
                    + "<input type='submit' class='button' value='");
            builder.append(Localization.getString("save"));
            builder.append("'/> "
                    + "<a href='javascript:window.location.href=window.location.href' class='button'>");
            builder.append(Localization.getString("cancel_changes"));
            builder.append("</a> <a href='/playlists' class='button'>");
            builder.append(Localization.getString("back"));
            builder.append("</a>"
                    + "<a href='/playlists/edit?playlist=");
            builder.append(playlist.getId());
            builder.append("' class='button'>");
            builder.append(Localization.getString("edit_playlist"));
            builder.append("</a>"
                    + "</form>");
        } catch (SQLException ex) {
            // On a database error the page shows an error bubble instead of failing the request.
            LOG.error("Can't show playlist page", ex);
            builder.append("<div class='errorBubble'>").append(Localization.getString("database_error")).append("</div>");
        }
    }

    /**
     * position is zero-based and goes into the field names, while the row shows position + 1. The
     * controls depend on the row: with totalSize 3, position 0 gets down and X, position 1 gets
     * up, down and X, and position 2 gets up and X. With a single row, no remove button is shown.
     */
    private void appendItem(final StringBuilder builder, final int position, final int totalSize,
            final Item item, final Integer duration) {
        builder.append("<tr><td>");
        builder.append(position + 1);
        builder.append(".<input type='hidden' name='item");
        builder.append(position);
        builder.append("' value='");
        builder.append(item.getId());
        builder.append("'/></td><td><a href='/items/edit?item=");
        builder.append(item.getId());
        builder.append("'>");
        builder.append(escapeHTML(item.getDescription()));
        builder.append("</a></td><td>");
        builder.append(item.getType().getIcon());
        builder.append(" ");
        builder.append(Localization.getString("item_type_" + item.getType()));
        builder.append("</td><td>");
        ItemsPage.appendItemDescription(builder, item);
        // Existing rows require at least 1 second in the browser, while the new row allows 0 and
        // defaults to 10.
        builder.append("</td><td><input type='number' min='1' name='length");
        builder.append(position);
        builder.append("' value='");
        builder.append(duration);
        builder.append("'/> s</td><td class='playlistEdit'>");
        if (position != 0) {
            builder.append("<span onclick='contentSwap(this, true);'>&#x25B2;</span> ");
        }
        if (position != totalSize - 1) {
            builder.append("<span onclick='contentSwap(this, false);'>&#x25BC;</span> ");
        }
        if (totalSize != 1) {
            builder.append("<span onclick='contentRemove(this);'>X</span>");
        }
        builder.append("</td></tr>");
    }

    /**
     * The leading empty option means no item is added; processPost skips an empty item value.
     */
    private void appendNewItem(final StringBuilder builder, final List<Couple<Item, Integer>> items)
            throws SQLException {
        builder.append("<tr><td></td>"
                + "<td><select name='item");
        builder.append(items.size());
        builder.append("'><option value=''></option>");

        final List<Item> dbItems;
        // Audio playlists may only add stream, random, alphabetical and image items; other
        // playlists get every item.
        if (playlist.getMusic() == MusicType.AUDIO) {
            dbItems = ItemDao.getInstance().getByTypes(ItemType.STREAM.getId(),
                    ItemType.RANDOM.getId(), ItemType.ALPHABETICALLY.getId(), ItemType.IMAGE.getId());
        } else {
            dbItems = ItemDao.getInstance().getAll();
        }
        for (final Item item : dbItems) {
            builder.append("<option value='");
            builder.append(item.getId());
            builder.append("'>");
            builder.append(escapeHTML(item.getDescription()));
            builder.append(" - ");
            builder.append(item.getType().getIcon());
            builder.append(" ");
            builder.append(Localization.getString("item_type_" + item.getType()));
            builder.append("</option>");
        }
        builder.append("</select></td><td></td><td></td>");
        builder.append("<td>"
                + "<input type='number' min='0' name='length");
        builder.append(items.size());
        builder.append("' value='10'/> s</td><td></td></tr>");
    }

    /**
     * Parses the number after "item" in each matching key and returns the largest; with no such
     * key it returns 0, so the POST loop still checks item0. For keys item0 and item3 it returns
     * 3.
     */
    private int getMaxFromParams() {
        int maxId = 0;
        for (final String key : params.keySet()) {
            if (key.startsWith("item")) {
                maxId = Math.max(maxId, Integer.parseInt(key.substring(4)));
            }
        }
        return maxId;
    }

    @Override
    protected void process() {
        setPlaylistField();
        if (isPost()) {
            processPost();
        }
    }
}
