package sk.dorvedor.slideshow.downloader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.csv.UploadFileChecker;
import sk.dorvedor.slideshow.http.page.AbstractFormPage;

/**
 * Queue of URL downloads into the content folder, run one after another, with a short log.
 */
public class Downloader {

    private static final Logger LOG = LoggerFactory.getLogger(Downloader.class);
    private static final int MAX_LOG_LINES = 50;
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> new Thread(r, "Downloader"));
    private static final AtomicInteger QUEUE_SIZE = new AtomicInteger();
    private static final LinkedList<String> LOGS = new LinkedList<>();

    private Downloader() {
    }

    /**
     * Enqueues a download.
     *
     * @param url    source URL
     * @param target target file relative to the content folder
     */
    public static void addToDownload(final String url, final String target) {
        QUEUE_SIZE.incrementAndGet();
        addLog("Enqueued '" + url + "' to '" + target + "'");
        EXECUTOR.execute(() -> {
            try {
                // Through downloadFile, which holds the lock of the grabber's shared temporary file
                final DownloadStatistics statistics = FileGrabber.downloadFile(url, target, false, null, null, DownloadStatistics.StartMethod.MANUAL);
                if (statistics.getFilesFailed() == 0) {
                    final File file = new File(FileConstants.CONTENT_PATH + target);
                    if (file.isFile()) {
                        UploadFileChecker.checkFileName(file, file.getName());
                    }
                    addLog("Downloaded '" + url + "' to '" + target + "': " + statistics.getFullString());
                } else {
                    addLog("Download of '" + url + "' to '" + target + "' failed");
                }
            } catch (Exception ex) {
                LOG.error("Can't download '{}'", url, ex);
                addLog("Download of '" + url + "' to '" + target + "' failed: " + ex);
            } finally {
                QUEUE_SIZE.decrementAndGet();
            }
        });
    }

    /**
     * @return number of downloads waiting or running
     */
    public static int getQueueSize() {
        return QUEUE_SIZE.get();
    }

    /**
     * @return the last log lines as HTML, newest first
     */
    public static String getLogs() {
        synchronized (LOGS) {
            if (LOGS.isEmpty()) {
                return "-";
            }
            return String.join("<br>", LOGS);
        }
    }

    private static void addLog(final String message) {
        LOG.info(message);
        final String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " "
                + AbstractFormPage.escapeHTML(message);
        synchronized (LOGS) {
            LOGS.addFirst(line);
            if (LOGS.size() > MAX_LOG_LINES) {
                LOGS.removeLast();
            }
        }
    }
}
