package sk.dorvedor.slideshow.downloader;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.csv.FileDataParser;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.ZipUtils;

/**
 * Base of the grabbers that synchronize a remote folder ("&lt;prefix&gt;://&lt;path&gt;") into a
 * folder of the content folder.
 */
public abstract class AbstractCloudGrabber {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractCloudGrabber.class);

    /**
     * @return one grabber of every cloud provider
     */
    public static List<AbstractCloudGrabber> createAllProviders() {
        return Arrays.asList(new DropboxGrabber(), new GoogleDriveGrabber(), new SftpCloudGrabber(), new WebdavCloudGrabber());
    }

    /**
     * Moves a file, copying it when a plain rename is not possible (e.g. to another storage).
     *
     * @return true on success
     */
    public static boolean moveFile(final File from, final File to) {
        if (from.renameTo(to)) {
            return true;
        }
        try {
            FileUtils.moveFile(from, to);
            return true;
        } catch (IOException ex) {
            LOG.warn("Can't move file '{}' to '{}'", from, to, ex);
            return false;
        }
    }

    /**
     * @return prefix of the source URLs, e.g. "dropbox" for "dropbox://folder"
     */
    public abstract String getPrefix();

    /**
     * @return name of the provider for people
     */
    public abstract String getName();

    /**
     * Synchronizes a remote folder.
     *
     * @param source            remote folder (the source URL without the prefix)
     * @param targetFolder      folder relative to the content folder
     * @param removeUnusedFiles delete the local files that are not in the remote folder
     * @return statistics of the run
     */
    public abstract DownloadStatistics downloadFiles(String source, String targetFolder, boolean removeUnusedFiles) throws Exception;

    /**
     * @return remote folders as (source, label) for the grabber form
     */
    public abstract List<Couple<String, String>> listFolders() throws Exception;

    public abstract boolean isAssociatedWithUser() throws IOException;

    public abstract void loginUser() throws Exception;

    public abstract void logoutUser() throws IOException;

    /**
     * Puts a downloaded file in place: configuration files are handed to the parser, archives are
     * unpacked, other files are moved to the target and get their file data.
     *
     * @param localFolder  folder relative to the content folder
     * @param relativePath path of the file relative to localFolder
     * @param tempFile     the downloaded file
     * @param parser       parser of the folder
     * @param fileData     file data of the file, or null
     * @return files now in the content folder and the statistics
     */
    protected Couple<List<File>, DownloadStatistics> processFile(final String localFolder, final String relativePath,
            final File tempFile, final FileDataParser parser, final FileData fileData) throws SQLException {
        final long size = tempFile.length();
        if (parser.checkConfig(relativePath, tempFile)) {
            tempFile.delete();
            return new Couple<>(Collections.emptyList(), DownloadStatistics.success(1, size));
        }
        final File target = new File(FileConstants.CONTENT_PATH, localFolder + '/' + relativePath);
        if (FileConstants.ARCHIVE_EXTENSIONS.contains(FileUtils2.getExtension(relativePath))) {
            final List<File> files = ZipUtils.unpack(tempFile, target.getParentFile());
            tempFile.delete();
            if (files == null) {
                return new Couple<>(Collections.emptyList(), DownloadStatistics.failed(1, size));
            }
            return new Couple<>(files, DownloadStatistics.success(files.size(), size));
        }
        target.delete();
        if (!moveFile(tempFile, target)) {
            return new Couple<>(Collections.emptyList(), DownloadStatistics.failed(1, size));
        }
        if (fileData != null) {
            FileDataDao.getInstance().createOrUpdate(fileData);
        }
        return new Couple<>(Collections.singletonList(target), DownloadStatistics.success(1, size));
    }

    /**
     * Deletes local files that are no longer in the remote folder; folders are kept.
     */
    protected void deleteFiles(final Set<File> files) {
        for (final File f : files) {
            if (!f.isDirectory() && !f.delete() && f.exists()) {
                LOG.warn("Can't delete file '{}'", f.getAbsolutePath());
            }
        }
    }
}
