package sk.dorvedor.slideshow.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A zip in the content folder is unpacked in place, never outside it.
 */
@RunWith(RobolectricTestRunner.class)
public class ZipUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void unpacksInPlaceAndSkipsEntriesLeavingTheFolder() throws Exception {
        final File content = folder.newFolder("content");
        final File archive = new File(content, "pack.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            for (String name : new String[] {"../evil.txt", "sub/ok.jpg", "sub/../../evil2.txt"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }

        final List<File> unpacked = ZipUtils.unpack(archive);

        assertEquals(1, unpacked.size());
        assertTrue(new File(content, "sub/ok.jpg").isFile());
        assertFalse(new File(folder.getRoot(), "evil.txt").exists());
        assertFalse(new File(folder.getRoot(), "evil2.txt").exists());
        assertFalse("the archive is removed after unpacking", archive.exists());
    }
}
