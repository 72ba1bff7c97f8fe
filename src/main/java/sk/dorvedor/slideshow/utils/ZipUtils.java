package sk.dorvedor.slideshow.utils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unpacks zip, tar and ar archives into a folder. Entries that would land outside the folder are
 * skipped; existing files are overwritten.
 */
public class ZipUtils {

    private static final Logger LOG = LoggerFactory.getLogger(ZipUtils.class);

    private ZipUtils() {
    }

    /**
     * Unpacks the archive into its own folder and deletes it.
     *
     * @param archive archive file
     * @return unpacked files and directories, or null if the archive can't be unpacked
     */
    public static List<File> unpack(final File archive) {
        // The archive is deleted only after a complete unpack; on failure it stays.
        return unpack(archive, archive.getParentFile(), true);
    }

    /**
     * Unpacks the archive into the target folder; the archive is kept.
     *
     * @param archive archive file
     * @param targetDir target folder
     * @return unpacked files and directories, or null if the archive can't be unpacked
     */
    public static List<File> unpack(final File archive, final File targetDir) {
        return unpack(archive, targetDir, false);
    }

    /**
     * Unpacks the archive into the target folder.
     *
     * @param archive archive file
     * @param targetDir target folder
     * @param deleteArchive true to delete the archive after it was unpacked
     * @return unpacked files and directories, or null if the archive can't be unpacked
     */
    public static List<File> unpack(final File archive, final File targetDir, final boolean deleteArchive) {
        return unpack(archive, targetDir, deleteArchive, null, false);
    }

    /**
     * Unpacks the archive into the target folder.
     *
     * @param archive archive file
     * @param targetDir target folder
     * @param deleteArchive true to delete the archive after it was unpacked
     * @param fileDate modification time for all unpacked files (for example the server time of a
     *                 download), or null to keep the times stored in the archive
     * @param emptyFolder true when the caller removes afterwards the files the archive did not
     *                    bring; only logged here
     * @return unpacked files and directories, or null if the archive can't be unpacked
     */
    public static List<File> unpack(final File archive, final File targetDir, final boolean deleteArchive,
                                    final Date fileDate, final boolean emptyFolder) {
        LOG.debug("Unpacking '{}' to '{}' (emptyFolder={})", archive, targetDir, emptyFolder);
        List<File> result = new ArrayList<>();
        try {
            // The trailing separator keeps a sibling such as "dir-x" from matching "dir". It also
            // means an entry naming the folder itself ("" or ".") is skipped.
            String targetPath = targetDir.getCanonicalPath() + File.separator;
            String type;
            try (InputStream in = new BufferedInputStream(new FileInputStream(archive))) {
                // detect needs a stream that supports mark, hence the buffered stream. It is
                // closed before the archive is opened again.
                type = ArchiveStreamFactory.detect(in);
            }
            if (ArchiveStreamFactory.ZIP.equals(type)) {
                // ZipFile reads the central directory, so entries with data descriptors work too.
                try (ZipFile zipFile = new ZipFile(archive)) {
                    // Entries come in central-directory order, and a later entry with the same
                    // name overwrites the earlier file.
                    for (ZipArchiveEntry entry : Collections.list(zipFile.getEntries())) {
                        try (InputStream entryStream = zipFile.getInputStream(entry)) {
                            extract(entry, entryStream, targetDir, targetPath, fileDate, result);
                        }
                    }
                }
            } else {
                try (ArchiveInputStream in = new ArchiveStreamFactory().createArchiveInputStream(type,
                        new BufferedInputStream(new FileInputStream(archive)))) {
                    ArchiveEntry entry;
                    while ((entry = in.getNextEntry()) != null) {
                        // The archive stream itself is passed on, and extract reads only the
                        // current entry's data from it.
                        extract(entry, in, targetDir, targetPath, fileDate, result);
                    }
                }
            }
        } catch (IOException | ArchiveException ex) {
            // Files already unpacked stay on disk, the archive is kept, and null is returned.
            LOG.warn("Can't unpack archive '{}'", archive, ex);
            return null;
        }
        // A failed delete is only logged, and the unpack still counts as successful.
        if (deleteArchive && !archive.delete()) {
            LOG.warn("Can't delete unpacked archive '{}'", archive);
        }
        LOG.info("Unpacked {} entries from '{}'", result.size(), archive);
        return result;
    }

    private static void extract(final ArchiveEntry entry, final InputStream in, final File targetDir,
                                final String targetPath, final Date fileDate, final List<File> result) throws IOException {
        File target = new File(targetDir, entry.getName());
        // Canonical paths resolve "..", so an entry like "../x" lands outside the folder and is
        // skipped.
        if (!target.getCanonicalPath().startsWith(targetPath)) {
            LOG.warn("Skipping archive entry '{}' outside the target folder", entry.getName());
            return;
        }
        if (entry.isDirectory()) {
            FileUtils.forceMkdir(target);
        } else {
            // copyToFile leaves the input open, which the shared archive stream needs for the
            // following entries.
            FileUtils.copyToFile(in, target);
            Date date = fileDate != null ? fileDate : entry.getLastModifiedDate();
            // Zero or negative times are not applied, so the file keeps the time it was written.
            if (date != null && date.getTime() > 0) {
                target.setLastModified(date.getTime());
            }
        }
        // Both directories and files are listed, in archive order.
        result.add(target);
    }
}
