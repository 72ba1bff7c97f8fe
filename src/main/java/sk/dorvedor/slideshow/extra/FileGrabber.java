package sk.dorvedor.slideshow.extra;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.TimerTask;

import lombok.SneakyThrows;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.GrabberDao;
import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.ZipUtils;

/**
 * Class, ktora pravidelne stahuje subory citajuc z tabulky {@code grabber} v databaze.
 * Metoda trvaju stahovaniu sa pri chybe sama uspi na 10 sekund.
 */
public class FileGrabber extends TimerTask {

    private static final Logger logger = LoggerFactory.getLogger(FileGrabber.class);

    /**
     * Every download goes through this one file, so parallel runs of the same grabber would
     * overwrite each other's partial data.
     */
    private final File tempFile = new File(FileConstants.TEMP_PATH + "grabber.tmp");

    public FileGrabber() {
    }

    /**
     * Zisti {@link URLConnection} pre dany {@link URL}. Pokusi sa nastavit sa timeout pre pripojenie
     * na 10 sekund.
     *
     * @param urlAddress
     *            {@link URL}
     * @return {@link InputStream}
     * @throws IOException
     */
    private static InputStream openUrlStream(String urlAddress) throws IOException, InterruptedException {
        URL url = new URL(urlAddress);
        URLConnection con = url.openConnection();
        // Both timeouts are in milliseconds; without them a stalled host could block this timer
        // thread indefinitely.
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        try {
            return con.getInputStream();
        } catch (SocketTimeoutException | UnknownHostException | SocketException | FileNotFoundException ex1) {
            // A network failure or missing resource on the first attempt gets exactly one retry
            // after ten seconds; a second failure is thrown to the caller.
            Thread.sleep(10000L);
            return con.getInputStream();
        }
    }

    @SneakyThrows
    private boolean downloadFile(String fileName, String url) {
        File file = new File(FileConstants.CONTENT_PATH + fileName);
        try {
            // Runs before any directory is created, so a file name that resolves outside the
            // content directory is rejected first.
            FileUtils2.checkFileInDirectory(file, new File(FileConstants.CONTENT_PATH));
            file.getParentFile().mkdirs();

            try (OutputStream os = new FileOutputStream(tempFile)) {
                try (InputStream is = openUrlStream(url)) {
                    IOUtils.copy(is, os);
                }
            }
            // Archives are extracted next to the target path instead of being stored, so the
            // archive itself is never kept under its own name.
            if (FileConstants.ARCHIVE_EXTENSIONS.contains(FileUtils2.getExtension(fileName))) {
                ZipUtils.unpack(tempFile, file.getParentFile());
            } else {
                // The old file is removed first because renameTo may fail when the target already
                // exists; if the rename still fails, the temp file is copied to the target instead.
                file.delete();
                if (!tempFile.renameTo(file)) {
                    FileUtils.copyFile(tempFile, file);
                }
            }
            return true;
        } catch (SocketTimeoutException | UnknownHostException | SocketException | FileNotFoundException ex1) {
            logger.warn("Can't download file from '{}': {}", url, ex1.toString());
            // Each failed entry pauses this task for ten seconds, so one pass over many failing
            // entries can take a long time.
            Thread.sleep(10000L);
        } catch (Exception e) {
            logger.error("Can't download file from '"+url+"'", e);
            Thread.sleep(10000L);
        }
        return false;
    }

    @Override
    public void run() {
        int counter = 0;
        try {
            List<GrabberData> list = GrabberDao.getAll();
            for (GrabberData grabberData : list) {
                // Entries are processed one after another; a failure only skips that entry and
                // does not stop the loop.
                if (downloadFile(grabberData.getFileName(), grabberData.getUrl())) {
                    counter++;
                }
            }
            logger.info("File grabber grabbed {} files", counter);
        } catch (Exception e) {
            logger.error("Can't read grabber database", e);
        }
    }
}
