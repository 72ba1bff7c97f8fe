/*
 * Picks random items from a list that subclasses supply while avoiding recent repeats. Each
 * accepted pick goes to the front of a history for its filter and of one history shared by all
 * filters. getRandom redraws until canPick accepts the candidate against both histories, and an
 * empty list yields getEmpty.
 */
package sk.dorvedor.slideshow.utils.filter;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public abstract class RandomItemPicker<T> {

    private final Map<String, LinkedList<T>> lastPickedMap = new HashMap<>();
    private final LinkedList<T> globalLastPicked = new LinkedList<>();
    private final Random random = new Random(new Date().getTime());

    protected abstract List<T> getAll(String basePath, String filter, Set<String> disallowedTypes);

    protected abstract T getEmpty();

    private LinkedList<T> getFromMap(String filter) {
        LinkedList<T> picked = lastPickedMap.get(filter);
        if (picked != null) {
            return picked;
        } else {
            LinkedList<T> item = new LinkedList<>();
            lastPickedMap.put(filter, item);
            return item;
        }
    }

    /**
     * Trims the history lists and checks that the candidate was not picked recently,
     * neither for this filter nor globally.
     */
    private boolean canPick(LinkedList<T> picked, T candidate, int maxSize) {
        // With 10 items, the filter history keeps its newest 6 (10*3/5) before checking, so an
        // item may come back after a few other picks.
        while (picked.size() > maxSize * 3 / 5) {
            picked.removeLast();
        }
        if (picked.contains(candidate)) {
            return false;
        }
        // The shared history is cut harder, to max/3; with one item both limits are 0, so both
        // lists empty and that item is accepted.
        while (globalLastPicked.size() > maxSize / 3) {
            globalLastPicked.removeLast();
        }
        return !globalLastPicked.contains(candidate);
    }

    public T getRandom(String basePath, String filter, Set<String> disallowedTypes) {
        List<T> all = getAll(basePath, filter, disallowedTypes);
        int max = all.size();
        if (max == 0) {
            return getEmpty();
        } else {
            LinkedList<T> lastPicked = getFromMap(filter);

            T randomItem;
            do {
                randomItem = all.get(random.nextInt(max));
            } while (!canPick(lastPicked, randomItem, max));
            lastPicked.addFirst(randomItem);
            globalLastPicked.addFirst(randomItem);
            return randomItem;
        }
    }

}
