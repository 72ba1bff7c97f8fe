/*
 * Builds and shows three dialogs for the running slideshow: one picks an override playlist, one
 * picks an override screen layout, and one edits how many seconds the current content item stays
 * on screen. The two picker methods load their options through the DAOs and preselect the active
 * entry. When an override is already in force, they add one extra row that removes it, and the
 * click handlers map the tapped index back onto the same list. The duration editor reads the item
 * at the current playlist position and writes the edited length back through ContentDao. Database
 * failures end in an empty list or a short toast.
 */
package sk.dorvedor.slideshow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.Toast;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.dao.ScreenLayoutDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.database.entity.ScreenLayout;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.layout.ScreenLayoutWrapper;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.playlist.CurrentPlaylistResolver;
import sk.dorvedor.slideshow.playlist.EntityPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.SuffixEditText;

/**
 * Screen control basic functions.
 */
public class ScreenControlHelper {

    private static final Logger LOG = LoggerFactory.getLogger(ScreenControlHelper.class);

    /**
     * Only playlists whose music type is NONE or VIDEO are listed, each labelled with its optional
     * number, its name and its localized action. The playlist the resolver reports as current is
     * preselected; if none matches, the first row stays selected.
     */
    public static void showChangePlaylist() {
        List<Playlist> items = getAllPlaylists();
        CurrentPlaylistResolver currentPlaylistResolver = ContextHolder.ACTIVITY.getGuiCreator().getMainPlaylistPanel().getItemThread().getCurrentPlaylistResolver();
        PlaylistWrapper pw = currentPlaylistResolver.getCurrentPlaylist();
        boolean setOriginal = currentPlaylistResolver.isSetPlaylist();
        Long currentPlaylistId = pw != null ? pw.getId() : null;
        int selected = 0;
        // A playlist override adds one slot, so index items.size() becomes the reset row; for
        // example, 3 playlists give 4 rows, and row 3 clears the override.
        String[] nameItems = new String[setOriginal ? items.size() + 1 : items.size()];
        for (int i = 0; i < items.size(); i++) {
            Playlist item = items.get(i);
            // The number prefix is left out when the number is null; for example, number 2 and
            // name Morning give "(2.) Morning (" plus the localized playlist_action_ text for the
            // action, then ")".
            String itemText = (item.getNumber() != null ? new StringBuilder("(").append(item.getNumber()).append(".) ").toString() : "")
                    + new StringBuilder().append(item.getName()).append(" (").append(Localization.getString("playlist_action_" + item.getAction().name())).append(")")
                    .toString();
            nameItems[i] = itemText;
            // Calling equals on the entity id works when currentPlaylistId is null; no row
            // matches, and selected stays 0.
            if (item.getId().equals(currentPlaylistId)) {
                selected = i;
            }
        }
        if (setOriginal) {
            nameItems[items.size()] = Localization.getString("set_original_playlist");
        }
        AlertDialog.Builder d = new AlertDialog.Builder(ContextHolder.CONTEXT);
        d.setTitle(Localization.getString("change_playlist_info"));
        // The handler captures the same list that built the rows, so the tapped index maps
        // straight back to an entity.
        d.setSingleChoiceItems(nameItems, selected, (dialog, which) -> applyPlaylistChoice(items, dialog, which));
        d.create().show();
    }

    /**
     * A SQLException is logged and turned into an empty list, so the dialog then shows only the
     * reset row or no rows at all.
     */
    private static List<ScreenLayout> getAllLayouts() {
        try {
            return ScreenLayoutDao.getInstance().getAll();
        } catch (SQLException ex) {
            LOG.error("Can't get playlists from database", ex);
        }
        return Collections.emptyList();
    }

    /**
     * Uses the same empty-list fallback as getAllLayouts and asks only for the NONE and VIDEO
     * music type ids.
     */
    private static List<Playlist> getAllPlaylists() {
        try {
            return PlaylistDao.getInstance().getAllWithMusicTypes(MusicType.NONE.getId(), MusicType.VIDEO.getId());
        } catch (SQLException ex) {
            LOG.error("Can't get playlists from database", ex);
        }
        return Collections.emptyList();
    }

    /**
     * An index equal to the list size can only come from the reset row, which clears the layout
     * override; any other index selects that layout by id. The dialog closes after either choice.
     */
    private static void applyLayoutChoice(List<ScreenLayout> items, DialogInterface dialog, Integer item) {
        if (item == items.size()) {
            CurrentScreenLayoutResolver.clearSetScreenLayout();
        } else {
            CurrentScreenLayoutResolver.setScreenLayout(items.get(item).getId());
        }
        dialog.dismiss();
    }

    /**
     * Works like applyLayoutChoice, but for playlists, acting on the resolver of the main item
     * thread.
     */
    private static void applyPlaylistChoice(List<Playlist> items, DialogInterface dialog, Integer item) {
        if (item == items.size()) {
            PlatformDependentFactory.getMainItemThread().getCurrentPlaylistResolver().clearSetPlaylist();
        } else {
            PlatformDependentFactory.getMainItemThread().getCurrentPlaylistResolver().setPlaylist(items.get(item).getId());
        }
        dialog.dismiss();
    }

    /**
     * Works only when the current playlist is entity-backed, because the content row is found by
     * playlist id plus position; any other playlist kind gets a long toast instead.
     */
    public static void showChangeDuration() {
        PlaylistWrapper pw = PlatformDependentFactory.getMainItemThread().getCurrentPlaylistResolver().getCurrentPlaylist();
        if (pw instanceof EntityPlaylistWrapper) {
            EntityPlaylistWrapper epw = (EntityPlaylistWrapper) pw;
            final int position;
            Couple<Item, Integer> couple;
            // The position is read once and kept final, so the save handler updates the same row
            // the dialog showed, even if playback moves on while the dialog is open.
            try {
                position = epw.getPosition();
                couple = ContentDao.getInstance().getItem(epw.getId(), position);
            } catch (Exception ex) {
                LOG.error("Can't change content length", ex);
                Toast.makeText(ContextHolder.CONTEXT, Localization.getString("change_content_length_error"), Toast.LENGTH_SHORT).show();
                return;
            }

            AlertDialog.Builder d = new AlertDialog.Builder(ContextHolder.CONTEXT);
            d.setTitle(Localization.getString("change_current_content_duration") + ": " + couple.getFirst().getLabel());
            SuffixEditText input = new SuffixEditText(ContextHolder.CONTEXT);
            // The number input type with a phone raw type gives a numeric keypad, and the length
            // filter caps entry at five digits, so the largest value is 99999 seconds.
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setRawInputType(InputType.TYPE_CLASS_PHONE);
            input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(5) });
            input.setText(couple.getSecond().toString());
            input.setSuffix(" " + Localization.getString("seconds"));
            d.setView(input);
            d.setPositiveButton(Localization.getString("save"), (dialog, which) -> {
                try {
                    // An empty or non-numeric field makes parseInt throw, and the catch reports it
                    // with the same error toast as a failed update.
                    int newLengthInt = Integer.parseInt(input.getText().toString());
                    ContentDao.getInstance().updateLength(pw.getId(), position, newLengthInt);
                    String text = Localization.getString("change_content_length")
                            + ": " + newLengthInt + "s";
                    Toast.makeText(ContextHolder.CONTEXT, text, Toast.LENGTH_SHORT).show();
                } catch (Exception ex) {
                    LOG.error("Can't change content length", ex);
                    Toast.makeText(ContextHolder.CONTEXT, Localization.getString("change_content_length_error"), Toast.LENGTH_SHORT).show();
                }
            });
            d.create().show();
        } else {
            Toast.makeText(ContextHolder.CONTEXT, Localization.getString("change_content_duration_wrong_playlist"), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Works like showChangePlaylist, but the rows show layout names only, and the current layout
     * comes straight from the static resolver.
     */
    public static void showChangeLayout() {
        List<ScreenLayout> items = getAllLayouts();
        ScreenLayoutWrapper cslw = CurrentScreenLayoutResolver.getCurrentLayoutDirect();
        boolean setOriginal = CurrentScreenLayoutResolver.isSetScreenLayout();
        Integer currentLayoutId = cslw != null ? cslw.getId() : null;
        int selected = 0;
        String[] nameItems = new String[setOriginal ? items.size() + 1 : items.size()];
        for (int i = 0; i < items.size(); i++) {
            ScreenLayout item = items.get(i);
            String itemText = item.getName();
            nameItems[i] = itemText;
            if (item.getId().equals(currentLayoutId)) {
                selected = i;
            }
        }
        if (setOriginal) {
            nameItems[items.size()] = Localization.getString("set_original_screen_layout");
        }
        AlertDialog.Builder d = new AlertDialog.Builder(ContextHolder.CONTEXT);
        d.setTitle(Localization.getString("change_screen_layout"));
        d.setSingleChoiceItems(nameItems, selected, (dialog, which) -> applyLayoutChoice(items, dialog, which));

        d.create().show();
    }
}
