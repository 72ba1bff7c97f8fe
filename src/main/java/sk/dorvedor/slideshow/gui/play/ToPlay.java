package sk.dorvedor.slideshow.gui.play;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.gui.click.ItemClickResolver;
import sk.dorvedor.slideshow.item.CantShowException;

/**
 * One thing to be played on a panel, resolved from a playlist item or a file. Each instance gets
 * its own play id, which callbacks of the views use to interrupt only the item they belong to.
 */
@Getter
@Setter
@Accessors(chain = true)
public abstract class ToPlay {

    /**
     * Shared by all instances. incrementAndGet gives distinct ids to instances created on
     * different threads; the first id is 1.
     */
    private static final AtomicInteger PLAY_IDS = new AtomicInteger();

    /**
     * No setter, so the id stays fixed for the instance's life and view callbacks can always match
     * it.
     */
    @Setter(lombok.AccessLevel.NONE)
    private final int playId = PLAY_IDS.incrementAndGet();
    /** Name shown in statistics and logs: file name or item description. */
    private String fileName;
    /** What to show: file path, URL, text or HTML, depending on the kind. */
    private String content;
    /** Length in seconds. */
    private int length;
    private Item item;
    /**
     * Defaults to NONE rather than null, so subclasses pass it on without a check.
     */
    private MusicType musicType = MusicType.NONE;
    private int position;
    private String syncCode;
    /** Resolver of the file's click areas (FileData action "click"), or null. */
    @Setter(lombok.AccessLevel.NONE)
    private ItemClickResolver itemClickResolver;

    /**
     * Shows this on the panel.
     */
    public abstract void play(ShowHelper showHelper) throws CantShowException;

    /**
     * Loads this in advance, while the item before it is still shown; nothing by default.
     */
    public void prepare(final ShowHelper showHelper) {
    }

    /**
     * @return true if playing forward continues inside this item (e.g. the next page of a PDF)
     */
    public boolean canGoForward() {
        // Default: the item is played once and then left.
        return false;
    }

    /**
     * @return true if playing backward continues inside this item; the next play goes back
     */
    public boolean canGoBackward() {
        // Default: going backward always leaves the item.
        return false;
    }

    /**
     * Reads the click areas of the file; a click on the panel while this is shown is resolved by
     * them.
     *
     * @param clickActions click areas as stored in the file data
     * @param currentDir folder of the file (with a trailing slash, or empty) click targets are in
     */
    public void processClickAreas(final String clickActions, final String currentDir) {
        // The only way to set the resolver. Each call replaces the previous one.
        this.itemClickResolver = new ItemClickResolver(clickActions, currentDir);
    }

    /**
     * @return property of the item, or null if there is no item or property
     */
    protected String getProperty(final String key) {
        // Returns null both without an item and for a missing key. Callers treat null and empty as
        // absent.
        return item == null ? null : item.getProperties().get(key);
    }

    @Override
    public String toString() {
        // Used in logs; the play id ties log lines to view callbacks.
        return getClass().getSimpleName() + "[" + fileName + ", " + length + " s, playId=" + playId + "]";
    }
}
