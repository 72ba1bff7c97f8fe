package sk.dorvedor.slideshow.utils.filter;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileFilterUtils;

/**
 * Keeps one position per item ID in a sorted file listing and steps forward or back through it,
 * wrapping at both ends.
 */
public class AlphabeticalFilePicker {

    private static AlphabeticalFilePicker INSTANCE;

    private volatile Map<Long, Integer> savedPositions;
    private final Object lock;

    private AlphabeticalFilePicker() {
        savedPositions = new HashMap<>();
        lock = new Object();
    }

    private List<String> getAll(String basePath, String filter, Set<String> disallowedTypes) {
        return FileFilterUtils.getFileNamesForFilterSorted(new File(basePath), filter, disallowedTypes, false);
    }

    /**
     * Returns the instance of picker. It depends on user settings whenever this
     * method creates a new instance or returns existing one.
     *
     * @return picker instance
     */
    public static AlphabeticalFilePicker getInstance() {
        // With this setting on, every call gets a fresh picker with no saved positions, so each
        // item starts again at the first file.
        if (UserSettings.PLAYLIST_CHANGE_RESET_ORDER.getBoolean()) {
            return new AlphabeticalFilePicker();
        } else {
            if (INSTANCE == null) {
                INSTANCE = new AlphabeticalFilePicker();
            }
            return INSTANCE;
        }
    }

    /**
     * Retrieves next file in folder specified in filter. If not yet initialized,
     * it returns first file according to sorting.
     *
     * @param basePath path to folder to determine what file should be played
     * @param item item with type of filter and item ID for saving the position
     * @param disallowedTypes disallowed file types
     * @param next if true, go to the next file, if false, go to the previous file
     * @return next file to show
     */
    public PickedFile getNext(String basePath, Item item, Set<String> disallowedTypes, boolean next) {
        List<String> all = getAll(basePath, item.getFileName(), disallowedTypes);

        if (all.isEmpty()) {
            // An empty listing gives an empty file name at position 0, already marked finished.
            return new PickedFile("", 0, true);
        } else {
            // The saved position is read, moved and written back as one step for all threads
            // sharing this picker.
            synchronized (lock) {
                if (savedPositions.containsKey(item.getId())) {
                    int positionInFolder = savedPositions.get(item.getId());
                    // A negative value comes from revertNext on position 0. It is mapped into the
                    // listing: -1 with 5 files gives 5 - 1 = 4.
                    if (positionInFolder < 0) {
                        positionInFolder = all.size() - (-positionInFolder % all.size());
                    }
                    // Wraps at both ends. With 5 files, 4 forward gives 0 and 0 back gives -1 + 5
                    // = 4. The modulo also fits an old position into a listing that has shrunk.
                    positionInFolder = positionInFolder + (next ? 1 : -1);
                    if (positionInFolder < 0) {
                        positionInFolder += all.size();
                    } else {
                        positionInFolder %= all.size();
                    }
                    // From here the stored value is always within 0 to size - 1.
                    savedPositions.put(item.getId(), positionInFolder);

                    // Finished means the returned file is the last one in sorted order.
                    return new PickedFile(all.get(positionInFolder), positionInFolder, positionInFolder + 1 >= all.size());
                } else {
                    // The first call for an item returns the first file whatever the direction. It
                    // is finished only if the folder holds a single file.
                    savedPositions.put(item.getId(), 0);
                    return new PickedFile(all.get(0), 0, all.size() == 1);
                }
            }
        }
    }

    /**
     * Resets all saved positions.
     */
    public void reset() {
        // The field is volatile, so other threads see the new empty map.
        savedPositions = new HashMap<>();
    }

    /**
     * Reverts the last getNext() step for the given item by moving its saved
     * position one file back.
     */
    public void revertNext(Long itemId) {
        // Going back from 0 stores -1; getNext maps negative values back into range.
        synchronized (lock) {
            if (savedPositions.containsKey(itemId)) {
                int oldPos = savedPositions.get(itemId);
                savedPositions.put(itemId, oldPos - 1);
            }
        }
    }

    public static class PickedFile {

        private final String fileName;
        private final int position;
        private final boolean finished;

        public PickedFile(String fileName, int position, boolean finished) {
            this.fileName = fileName;
            this.position = position;
            this.finished = finished;
        }

        public String getFileName() {
            return fileName;
        }

        /**
         * @return position of the file in the directory after ordering it
         * alphabetically
         */
        public int getPosition() {
            return position;
        }

        /**
         * @return true if this file was the last one in the directory
         */
        public boolean isFinished() {
            return finished;
        }

    }

}
