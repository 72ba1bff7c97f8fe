/*
 * Adapts the random picker to unsorted file names listed by FileFilterUtils for a folder and
 * filter.
 */
package sk.dorvedor.slideshow.utils.filter;

import java.io.File;
import java.util.List;
import java.util.Set;

import sk.dorvedor.slideshow.utils.FileFilterUtils;

public class RandomFilePicker extends RandomItemPicker<String> {

    private RandomFilePicker() {
        super();
    }

    /**
     * Each call builds a new picker, so its pick history starts empty.
     */
    public static RandomFilePicker getInstance() {
        return new RandomFilePicker();
    }

    @Override
    protected List<String> getAll(String basePath, String filter, Set<String> disallowedTypes) {
        return FileFilterUtils.getFileNamesForFilter(new File(basePath), filter, disallowedTypes, false);
    }

    @Override
    protected String getEmpty() {
        return "";
    }

}
