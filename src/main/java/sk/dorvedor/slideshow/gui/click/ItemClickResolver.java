package sk.dorvedor.slideshow.gui.click;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.playlist.SingleItemPlaylistWrapper;
import sk.dorvedor.slideshow.triggers.TriggerProcessor;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.MapConstructor;

/**
 * Click areas of the item being shown, from the file's "click" data: areas separated by new lines
 * (a ';' works only before storing: the file data stores it as ','), each
 * {@code x,y,width,height,target[,length]} with position and size in percent of the panel. A
 * click in an area whose target names a file (relative to the item's folder, or to the content
 * folder when it starts with '/') shows that file on the panel for length seconds
 * (default {@value #DEFAULT_LENGTH}); any other target fires the PANEL_CLICK trigger with the
 * variables panelName and area (the target). The first matching area wins.
 */
public class ItemClickResolver {

    private static final Logger LOG = LoggerFactory.getLogger(ItemClickResolver.class);
    static final int DEFAULT_LENGTH = 10;

    private final List<Area> areas = new ArrayList<>();

    public ItemClickResolver(String clickAreas, String currentDir) {
        // Splits on ';' as well as new lines; blank definitions are skipped.
        for (String definition : clickAreas.split("[;\\n]")) {
            if (definition.trim().isEmpty()) {
                continue;
            }
            // Fewer than five parts or a number that doesn't parse throws here, and the catch logs
            // and skips only that area.
            String[] parts = definition.split(",");
            try {
                // A leading '/' makes the target relative to the content folder; otherwise
                // currentDir is prefixed directly, so it is expected to end with a separator.
                String target = parts[4].trim();
                areas.add(new Area(Float.parseFloat(parts[0].trim()), Float.parseFloat(parts[1].trim()),
                        Float.parseFloat(parts[2].trim()), Float.parseFloat(parts[3].trim()), target,
                        target.startsWith("/") ? target.substring(1) : currentDir + target,
                        parts.length > 5 ? Integer.parseInt(parts[5].trim()) : DEFAULT_LENGTH));
            } catch (RuntimeException e) {
                LOG.warn("Wrong click area '{}': {}", definition, e.toString());
            }
        }
    }

    /**
     * Handles a click at the given position, in percent of the panel size.
     */
    public void onClick(float x, float y) {
        for (Area area : areas) {
            // Bounds are inclusive on both sides; areas are tested in definition order, so on
            // overlap the earlier one wins.
            if (x >= area.x && x <= area.x + area.width && y >= area.y && y <= area.y + area.height) {
                activate(area);
                return;
            }
        }
    }

    private void activate(Area area) {
        // The resolver doesn't know its panel, so it is found by searching all item threads.
        Couple<PanelItem, ItemThread> panelThread = findPanelThread();
        if (panelThread == null) {
            LOG.warn("No panel shows the clicked item");
            return;
        }
        // Only an existing regular file under the content folder is a jump target; anything else,
        // a folder included, fires the trigger.
        if (new File(FileConstants.CONTENT_PATH, area.fileName).isFile()) {
            LOG.debug("Click area jumps to '{}'", area.fileName);
            Item item = new Item(null, area.fileName, ItemType.RANDOM, area.fileName);
            // Replaces the panel's playlist with this single item, shown for the area's length in
            // seconds.
            panelThread.getSecond().getCurrentPlaylistResolver()
                    .setPlaylist(new SingleItemPlaylistWrapper(item, area.length, MusicType.VIDEO));
        } else {
            TriggerProcessor.evaluate(TriggerProcessor.EventCode.PANEL_CLICK, MapConstructor.create(
                    "panelName", panelThread.getFirst().getName(),
                    "area", area.target));
        }
    }

    /**
     * The panel and thread whose current item owns this resolver.
     */
    private Couple<PanelItem, ItemThread> findPanelThread() {
        for (Couple<PanelItem, ItemThread> panelThread : PlatformDependentFactory.getAllItemThreads()) {
            // Identity comparison: only the thread whose current resolver is this very instance
            // matches, so a resolver of an item no longer shown finds no panel.
            if (panelThread.getSecond() instanceof DisplayItemThread
                    && ((DisplayItemThread) panelThread.getSecond()).getItemClickResolver() == this) {
                return panelThread;
            }
        }
        return null;
    }

    private static class Area {
        private final float x;
        private final float y;
        private final float width;
        private final float height;
        private final String target;
        private final String fileName;
        private final int length;

        private Area(float x, float y, float width, float height, String target, String fileName, int length) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.target = target;
            this.fileName = fileName;
            this.length = length;
        }
    }
}
