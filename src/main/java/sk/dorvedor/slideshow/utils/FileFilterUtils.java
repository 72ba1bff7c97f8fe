package sk.dorvedor.slideshow.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import sk.dorvedor.slideshow.utils.glob.Paths;

/**
 * Lists the files matching an item's file-name filter. A filter is one or more glob patterns
 * separated by ':', relative to the base directory, for example "*", "images/*.jpg" or
 * "promo/**:logo/*.png".
 */
public class FileFilterUtils {

    private FileFilterUtils() {
    }

    /**
     * Lists paths relative to the base directory matching the filter, each path once.
     *
     * @param baseDir base directory, usually the content folder
     * @param filter glob patterns separated by ':'
     * @param disallowedNames lower-case relative paths to leave out (files not to play now), or null
     * @param includeDirectories true to list matching directories too, false for files only
     * @return matching relative paths in no particular order
     */
    public static List<String> getFileNamesForFilter(final File baseDir, final String filter,
                                                     final Set<String> disallowedNames, final boolean includeDirectories) {
        // A path matched by several patterns is listed once.
        Set<String> result = new LinkedHashSet<>();
        // split keeps empty pieces between separators, so "a::b" yields an empty pattern, and an
        // empty filter yields [""]. Both are skipped, giving an empty list.
        for (String pattern : filter.split(":")) {
            if (pattern.isEmpty()) {
                continue;
            }
            Paths paths = new Paths(baseDir, pattern);
            if (!includeDirectories) {
                // This is set per pattern, since each pattern gets its own Paths.
                paths.filesOnly();
            }
            result.addAll(paths.getRelativePaths(disallowedNames));
        }
        return new ArrayList<>(result);
    }

    /**
     * Same as {@link #getFileNamesForFilter(File, String, Set, boolean)}, sorted by name.
     */
    public static List<String> getFileNamesForFilterSorted(final File baseDir, final String filter,
                                                           final Set<String> disallowedNames, final boolean includeDirectories) {
        List<String> result = getFileNamesForFilter(baseDir, filter, disallowedNames, includeDirectories);
        // Plain String order is case-sensitive, so "B.jpg" comes before "a.jpg".
        Collections.sort(result);
        return result;
    }
}
