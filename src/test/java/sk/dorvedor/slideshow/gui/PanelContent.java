package sk.dorvedor.slideshow.gui;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.ItemDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Test helper: playlists stored as the web interface stores them, and the views a panel shows.
 */
final class PanelContent {

    private PanelContent() {
    }

    /** An IMAGE item: a file of the content folder, shown by its kind. */
    static Item file(final String name) {
        return new Item(name, ItemType.IMAGE, name);
    }

    /**
     * Stores the items in a new playlist, each 30 s long.
     *
     * @return id of the playlist
     */
    static long playlist(final MusicType music, final Item... items) throws Exception {
        // LOOP_INDEFINITELY keeps the playlist playing while a test waits on it.
        final long id = PlaylistDao.getInstance().create(new Playlist(null, music, "Test " + music, PlaylistAction.LOOP_INDEFINITELY));
        final List<Couple<Long, Integer>> content = new ArrayList<>();
        for (Item item : items) {
            // Each call stores the item as a new row. The list order becomes the play order.
            content.add(new Couple<>(ItemDao.getInstance().create(item), 30));
        }
        ContentDao.getInstance().updatePlaylist(id, content);
        return id;
    }

    /** The views of the given type in the view tree, in drawing order. */
    @SuppressWarnings("unchecked")
    static <T> List<T> find(final View root, final Class<? extends T> type) {
        final List<T> found = new ArrayList<>();
        // The root itself counts, and children are visited by index before later siblings, which
        // gives drawing order.
        if (type.isInstance(root)) {
            found.add((T) root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}
