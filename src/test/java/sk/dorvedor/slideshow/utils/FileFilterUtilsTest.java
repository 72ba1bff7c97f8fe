package sk.dorvedor.slideshow.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The files a RANDOM or ALPHABETICALLY item with a file-name filter plays.
 */
public class FileFilterUtilsTest {

    @Rule
    public TemporaryFolder content = new TemporaryFolder();

    @Test
    public void starListsTopLevelFilesAndPatternsCombine() throws Exception {
        content.newFile("b.png");
        content.newFile("a.jpg");
        content.newFile("skip.jpg");
        content.newFolder("promo");
        content.newFile("promo/c.jpg");
        content.newFile("promo/d.txt");
        final File base = content.getRoot();

        assertEquals(Arrays.asList("a.jpg", "b.png"),
                FileFilterUtils.getFileNamesForFilterSorted(base, "*", Collections.singleton("skip.jpg"), false));
        assertEquals(Arrays.asList("a.jpg", "promo/c.jpg", "skip.jpg"),
                FileFilterUtils.getFileNamesForFilterSorted(base, "*.jpg:promo/*.jpg", null, false));
    }
}
