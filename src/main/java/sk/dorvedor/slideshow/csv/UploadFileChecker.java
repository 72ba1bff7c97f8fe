/*
 * Routes an uploaded file either to archive unpacking or to name parsing that records when the
 * file should play. Both checkZipAndFileName overloads test the file's extension against the
 * archive extensions and call ZipUtils.unpack for archives and checkFileName for everything else.
 * checkFileName parses the name with FileDataParser and stores a FileData entry only when a play
 * end was found. Database errors are logged and never reach the caller.
 */
package sk.dorvedor.slideshow.csv;

import java.io.File;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.ZipUtils;

/**
 * Allows to check uploaded files when in zip and in file name.
 * 
 */
public class UploadFileChecker {

    private static final Logger LOG = LoggerFactory.getLogger(UploadFileChecker.class);

    public static void checkZipAndFileName(String mediaFolderName, String fileName) {
        // The folder name is appended to the content path as a plain string, so any separator
        // between them must already be part of those values.
        File file = new File(FileConstants.CONTENT_PATH + mediaFolderName, fileName);
        if (FileConstants.ARCHIVE_EXTENSIONS.contains(FileUtils2.getExtension(fileName))) {
            ZipUtils.unpack(file);
        } else {
            checkFileName(file, fileName);
        }
    }

    private UploadFileChecker() {
    }

    public static void checkFileName(File file, String fileName) {
        FileConfig config = FileDataParser.checkFileNamePattern(fileName);
        // Names that match no pattern (null config) or carry no end time are ignored, and no
        // FileData row is written for them.
        if (config != null && config.getPlayEnd() != null) {
            // Every occurrence of the content path is removed, leaving the stored path relative to
            // it.
            String shortPath = file.getAbsolutePath().replace(FileConstants.CONTENT_PATH, "");
            FileData fileData = new FileData(shortPath, config.getPlayStart(), config.getPlayEnd());
            try {
                FileDataDao.getInstance().createOrUpdate(fileData);
            } catch (SQLException e) {
                // The failure is only logged, so the caller cannot tell that the entry is missing.
                LOG.error("Can't create file date entry for file '{}'", shortPath, e);
            }
        }
    }

    public static void checkZipAndFileName(File file) {
        // Dispatches the same way as the folder-and-name overload, but takes the name from the
        // file itself.
        final String fileName = file.getName();
        if (FileConstants.ARCHIVE_EXTENSIONS.contains(FileUtils2.getExtension(fileName))) {
            ZipUtils.unpack(file);
        } else {
            checkFileName(file, fileName);
        }
    }

}
