package sk.dorvedor.slideshow.item;

import java.io.File;
import java.util.TimerTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;

/**
 * Timer task applying per-file play windows: files whose delete date has passed are removed from
 * the content folder together with their file data. Files outside their start/delete window are
 * already skipped when items are picked (FileDataDao.getFileNamesDontPlay).
 */
public class FileDataChecker extends TimerTask {

    private static final Logger LOG = LoggerFactory.getLogger(FileDataChecker.class);

    @Override
    public void run() {
        try {
            // Records whose delete date is before now.
            for (FileData fileData : FileDataDao.getInstance().getAllDeleteBeforeDate(System.currentTimeMillis())) {
                if (fileData.getFileName().contains("..")) {
                    // Same rule as ToPlayResolver: nothing outside the content folder is touched
                    continue;
                }
                File file = new File(FileConstants.CONTENT_PATH + fileData.getFileName());
                // A file already gone still has its record removed; one that can't be deleted
                // keeps it, so the next run tries again.
                if (file.exists() && !file.delete()) {
                    LOG.warn("Can't delete expired file '{}'", file);
                    continue;
                }
                LOG.info("Expired file '{}' was deleted", fileData.getFileName());
                FileDataDao.getInstance().delete(fileData.getFileName());
            }
        } catch (Exception ex) {
            LOG.error("Can't check file data", ex);
        }
    }
}
