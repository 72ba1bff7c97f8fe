/*
 * Steps through an item's matching files in sorted name order and remembers, per item id, the
 * index it last returned, so each call moves one file forward or back and wraps at either end.
 * getNext returns the chosen name with a flag that is true on the last index. revertNext lowers
 * the stored index by one so the next forward call repeats the current file. Whether callers share
 * positions depends on the reset-order setting read in getInstance.
 */
package sk.dorvedor.slideshow.utils;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Picks next file in alphabetical order.
 */
public class AlphabeticalFilePicker {

    private static AlphabeticalFilePicker INSTANCE;

    /**
     * Item id to the index last returned; can go negative after revertNext, which getNext
     * normalizes before stepping.
     */
    private volatile Map<Long, Integer> savedPositions = new HashMap<>();
    private final Object lock = new Object();

    public Couple<String, Boolean> getNext(String path, Item item, final Set<String> filters, final boolean forward) {
        final String itemPath = item.getFileName();
        File folder = new File(path);
        List<String> possibleFiles = FileFilterUtils.getFileNamesForFilter(folder, itemPath, filters, false);
        Collections.sort(possibleFiles);
        // Short circuit for empty directory
        if (possibleFiles.isEmpty()) {
            return new Couple<>("", true);
        }
        boolean endReached = false;
        int position;
        synchronized (lock) {
            if (savedPositions.containsKey(item.getId())) {
                int lastPosition = savedPositions.get(item.getId());
                // A negative index wraps from the end: after revertNext on index 0 the value is
                // -1, and with 5 files it becomes 5 - 1 % 5 = 4, so a forward step lands on 0
                // again.
                if (lastPosition < 0) {
                    lastPosition = possibleFiles.size() - (-lastPosition) % possibleFiles.size();
                }
                position = lastPosition + (forward ? 1 : -1);
                if (position < 0) {
                    position += possibleFiles.size();
                } else {
                    position = position % possibleFiles.size();
                }
                // True only at the last index, e.g. position 2 of 3 files; stepping backward from
                // 0 wraps straight to that last index.
                if (position + 1 >= possibleFiles.size()) {
                    endReached = true;
                }
            } else {
                position = 0;
                if (possibleFiles.size() == 1) {
                    endReached = true;
                }
            }
            savedPositions.put(item.getId(), position);
        }
        return new Couple<>(possibleFiles.get(position), endReached);
    }

    private AlphabeticalFilePicker() {
    }

    public static AlphabeticalFilePicker getInstance() {
        // With the setting on, each call gets a fresh picker with no saved positions, so the order
        // restarts; otherwise one lazily created instance is shared.
        if (UserSettings.PLAYLIST_CHANGE_RESET_ORDER.getBoolean()) {
            return new AlphabeticalFilePicker();
        } else {
            if (INSTANCE == null) {
                INSTANCE = new AlphabeticalFilePicker();
            }
            return INSTANCE;
        }
    }

    public void reset() {
        // Swaps in a new map instead of clearing it; the volatile field makes the new reference
        // visible to other threads.
        savedPositions = new HashMap<>();
    }

    /**
     * Reverts next so that the current item will be picked again for the next time.
     */
    public void revertNext(Long itemId) {
        synchronized (lock) {
            if (savedPositions.containsKey(itemId)) {
                int position = savedPositions.get(itemId);
                savedPositions.put(itemId, position - 1);
            }
        }
    }
}
