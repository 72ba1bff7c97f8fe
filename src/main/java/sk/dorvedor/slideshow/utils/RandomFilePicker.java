/*
 * Picks a random matching file name from a directory while skipping names returned recently, both
 * for the same filter and across all filters of this picker. getRandom draws repeatedly until
 * canPick accepts a name, then records it at the head of both histories. getInstance returns a new
 * picker on every call, so the histories last only as long as the caller keeps that instance.
 */
package sk.dorvedor.slideshow.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Class for picking filter file randomly.
 */
public class RandomFilePicker {

    /**
     * Filter string to its own history of picks, newest first.
     */
    private final Map lastPickedMap = new HashMap<>();
    private final LinkedList globalLastPicked = new LinkedList<>();
    private final Random random = new Random(new Date().getTime());

    private RandomFilePicker() {
    }

    public Object getRandom(String directory, final String filter, Set filters) {
        Object result;
        // The cast requires getFileNamesForFilter to return an ArrayList; any other List type
        // throws ClassCastException.
        ArrayList<String> files = (ArrayList<String>) FileFilterUtils.getFileNamesForFilter(
                new File(directory), filter, filters, false);
        int count = files.size();
        if (count == 0) {
            result = "";
        } else {
            LinkedList lastPicked = getFromMap(filter);

            // The loop ends with a single file: count 1 trims both histories to 0 entries, so that
            // file always passes.
            do {
                result = files.get(random.nextInt(count));
            } while (!canPick(lastPicked, result, count));

            // Save last picked
            lastPicked.addFirst(result);
            globalLastPicked.addFirst(result);
        }
        return result;
    }

    /**
     * Checks if item is suitable for picking.
     */
    private boolean canPick(LinkedList lastPicked, Object object, int count) {
        // Discard old last picked items
        while (lastPicked.size() > count * 3 / 5) {
            // The per-filter history keeps count * 3 / 5 entries and the global one count / 3,
            // e.g. 10 files keep 6 and 3.
            lastPicked.removeLast();
        }
        if (lastPicked.contains(object)) {
            return false;
        }

        // Discard old last picked items from global list
        while (globalLastPicked.size() > count / 3) {
            globalLastPicked.removeLast();
        }

        return !globalLastPicked.contains(object);
    }

    private LinkedList getFromMap(String filePath) {
        LinkedList lastPicked = (LinkedList) lastPickedMap.get(filePath);
        if (lastPicked != null) {
            return lastPicked;
        }
        lastPicked = new LinkedList();
        lastPickedMap.put(filePath, lastPicked);
        return lastPicked;
    }

    public static RandomFilePicker getInstance() {
        return new RandomFilePicker();
    }

}
