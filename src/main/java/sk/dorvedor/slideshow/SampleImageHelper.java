/*
 * Copies the five bundled sample images from the classpath folder sample-data into a directory
 * under FileConstants.CONTENT_PATH. Any file that already exists there is left untouched. A failed
 * copy is logged and does not stop the loop.
 */
package sk.dorvedor.slideshow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Copies sample media into data folder (if absent)
 */
public class SampleImageHelper {

    private static final Logger LOG = LoggerFactory.getLogger(SampleImageHelper.class);

    private static final String[] IMAGE_NAMES = {"sample-image-1.jpg", "sample-image-2.jpg", "sample-image-3.jpg", "sample-image-4.jpg", "sample-image-5.jpg"};

    /**
     * Copies sample images to given {@code targetDir}, returns the last copy error or null
     */
    public static String addSampleImages(String targetDir) {
        LOG.debug("Adding sample images");
        // targetDir is appended to CONTENT_PATH as is, with no separator added between them.
        File dir = new File(FileConstants.CONTENT_PATH + targetDir);
        // The mkdir result is ignored and only the last path level is created. If the directory is
        // missing, each FileOutputStream below fails, and that failure is recorded as the error.
        dir.mkdir();
        String error = null;
        for (String fileName : IMAGE_NAMES) {
            File f = new File(dir, fileName);
            // Existing files are skipped, so repeated calls copy only images that are still
            // missing.
            if (!f.exists()) {
                try (InputStream is = SampleImageHelper.class.getClassLoader().getResourceAsStream("sample-data/" + fileName);
                        OutputStream os = new FileOutputStream(f)) {
                    IOUtils.copy(is, os);
                } catch (IOException e) {
                    LOG.warn("Can't copy sample image file", e);
                    // Overwritten on each failure, so only the last error text is returned. A null
                    // result means every missing image was copied.
                    error = e.toString();
                }
            }
        }
        return error;
    }

    private SampleImageHelper() {
    }
}
