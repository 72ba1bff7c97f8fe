/*
 * Downloads the content files listed in grabber database rows into the content folder, either over
 * HTTP or FTP or through a cloud grabber chosen by the source's prefix. run, as a timer task,
 * walks every row with one shared grabber list, while runOne handles a single row by id. Both go
 * through the synchronized downloadFile, which picks the transport, stamps source, target, timing
 * and start method onto the statistics and keeps the ten newest. HTTP and FTP data first lands in
 * one shared temp file, which is then either unpacked, for archive targets, or moved onto the
 * target path.
 */
package sk.dorvedor.slideshow.downloader;

import com.dropbox.core.NetworkIOException;

import java.time.OffsetDateTime;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimerTask;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.GrabberDao;
import sk.dorvedor.slideshow.database.entity.GrabberData;
import sk.dorvedor.slideshow.exception.UnsuccessfulRequestException;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.HttpUtils;
import sk.dorvedor.slideshow.utils.NetworkFormatterUtils;
import sk.dorvedor.slideshow.utils.UrlUtils;
import sk.dorvedor.slideshow.utils.ZipUtils;

/**
 * File grabber downloading files based on database
 */
public class FileGrabber extends TimerTask {
    private static final Logger LOG = LoggerFactory.getLogger(FileGrabber.class);
    /**
     * One scratch file reused by every HTTP and FTP download; calls made through the synchronized
     * downloadFile run one at a time and so do not overlap on it.
     */
    private static final File tempFile = new File(FileConstants.TEMP_PATH + "grabber.tmp");
    /**
     * Newest entry first, trimmed to ten by downloadFile; it is read only through
     * getLastStatistics, which holds the same class lock.
     */
    private static final LinkedList<DownloadStatistics> lastStatistics = new LinkedList<>();

    /**
     * Treats the target as a folder under the content path and returns a single failed file on any
     * exception, so the caller always gets statistics back.
     */
    private static DownloadStatistics downloadFromCloud(AbstractCloudGrabber grabber,
            String target, String source, boolean emptyFolder) {
        File targetFile = new File(FileConstants.CONTENT_PATH + target);

        try {
            targetFile.mkdirs();

            String path = source.substring(grabber.getPrefix().length() + 3);
            DownloadStatistics statistics = grabber.downloadFiles(path, target, emptyFolder);
            return statistics;
        } catch (IOException | NetworkIOException e) {
            LOG.warn("Can't download file from '{}': {}", source, e.toString());
        } catch (Exception e) {
            LOG.error("Can't download file from '{}'", source, e);
        }
        return DownloadStatistics.failed(1);
    }

    /**
     * Downloads the file from given address.
     *
     * @param target target file name or folder
     * @param source source URL
     * @param emptyFolder shall other files in the target folder be removed
     * @param httpMethod GET, POST or PUT
     * @return the statistics of the download
     */
    public static DownloadStatistics downloadHttp(String target, String source, boolean emptyFolder, String httpMethod) {
        LOG.debug("Downloading from '{}' to '{}' with clearFolder={}", source, target, emptyFolder);
        File targetFile = new File(FileConstants.CONTENT_PATH + target);
        try {
            // The target is checked against the content folder before anything is written; an
            // exception thrown here falls into the generic catch and the call returns failed(1).
            FileUtils2.checkFileInDirectory(targetFile, new File(FileConstants.CONTENT_PATH));
            targetFile.getParentFile().mkdirs();
            // Stays null for FTP; only an HTTP download supplies the server's Date header, which
            // is handed on to the unpacker.
            Date fileDate = null;
            if (source.startsWith("ftp://")) {
                HttpUtils.downloadFtpToFile(source, tempFile, 60000);
            } else {
                try (OutputStream output = new FileOutputStream(tempFile)) {
                    fileDate = downloadToOutput(source, httpMethod, targetFile.getParentFile(), output);
                }
            }
            // The target's extension decides the mode: an archive is unpacked into the target's
            // parent folder rather than saved under the target name.
            if (FileConstants.ARCHIVE_EXTENSIONS.contains(FileUtils2.getExtension(target))) {
                // The folder listing is taken before unpacking so that files left over from
                // earlier downloads can be told apart from the freshly extracted ones.
                File[] oldFiles = targetFile.getParentFile().listFiles();
                long dataSize = tempFile.length();
                List<File> extractedFiles = ZipUtils.unpack(tempFile, targetFile.getParentFile(), true, fileDate, emptyFolder);
                // A null result from the unpacker counts as one failed file but still reports how
                // many bytes were downloaded.
                if (extractedFiles == null) {
                    return DownloadStatistics.failed(1, dataSize);
                } else if (emptyFolder) {
                    Set<File> filesToDelete;
                    if (oldFiles == null) {
                        filesToDelete = new HashSet<>();
                    } else {
                        filesToDelete = new HashSet<>(Arrays.asList(oldFiles));
                    }
                    // For example, if the folder held a.jpg and b.jpg and the archive yields b.jpg
                    // and c.jpg, only a.jpg is left to delete.
                    filesToDelete.removeAll(extractedFiles);
                    deleteFiles(filesToDelete);
                }
                return DownloadStatistics.success(extractedFiles.size(), dataSize);
            } else {
                // The old target is removed before the move, so if the move fails the previous
                // file is already gone and one failed file is reported.
                targetFile.delete();
                if (AbstractCloudGrabber.moveFile(tempFile, targetFile)) {
                    return DownloadStatistics.success(1, targetFile.length());
                } else {
                    return DownloadStatistics.failed(1);
                }
            }
        } catch (SocketTimeoutException | UnknownHostException | SocketException | FileNotFoundException ex) {
            LOG.warn("Can't download file from '{}': {}", source, ex.toString());
        } catch (Exception ex) {
            LOG.error("Can't download file from '" + source + "'", ex);
        }
        return DownloadStatistics.failed(1);
    }

    /**
     * Gets the URL from where to download provisioning files
     *
     * @return URL of the zip file
     */
    public static String getProvisioningUrl() {
        // A MAC such as "0A:1B" becomes "0a-1b", giving a URL ending in "0a-1b.zip"; Locale.US
        // keeps the lowercasing independent of the system locale.
        String macAddress = NetworkFormatterUtils.getMacAddress();
        macAddress = macAddress.replace(':', '-').toLowerCase(Locale.US);
        return BuildInfo.PROVISIONING_SERVER_URL + macAddress + ".zip";
    }

    private static void deleteFiles(Set<File> filesToDelete) {
        for (File f : filesToDelete) {
            // Directories are skipped, and a warning is logged only when the delete failed and the
            // file still exists.
            if (!f.isDirectory() && !f.delete() && f.exists()) {
                LOG.warn("Can't delete file \"{}\"", f.getAbsoluteFile());
            }
        }
    }

    /**
     * Downloads the file from given address.
     *
     * @param source source URL
     * @param target target file name or folder
     * @param emptyFolder shall other files in the target folder be removed
     * @param httpMethod GET, POST or PUT
     * @param grabbers a list of prepared AbstractCloudGrabbers, filled when empty
     * @param startMethod method (MANUAL/SCHEDULER) of downloading started
     * @return the statistics of the download
     */
    public static synchronized DownloadStatistics downloadFile(String source, String target,
            boolean emptyFolder, String httpMethod, List<AbstractCloudGrabber> grabbers, DownloadStatistics.StartMethod startMethod) {
        OffsetDateTime started = OffsetDateTime.now();
        DownloadStatistics statistics = null;
        // A source that UrlUtils accepts goes to the HTTP or FTP path; anything else must match a
        // cloud grabber prefix.
        if (UrlUtils.isValid(source)) {
            statistics = downloadHttp(target, source, emptyFolder, httpMethod);
        } else {
            // The caller's list is filled with all providers only when empty, so run can pass one
            // list and have the providers created once per pass; a null list gets a local one that
            // is dropped after this call.
            if (grabbers == null) {
                grabbers = new ArrayList<>(3);
            }
            if (grabbers.isEmpty()) {
                grabbers.addAll(AbstractCloudGrabber.createAllProviders());
            }

            for (AbstractCloudGrabber grabber : grabbers) {
                // The first grabber whose prefix matches wins, and the loop stops there.
                if (source.startsWith(grabber.getPrefix() + "://")) {
                    statistics = downloadFromCloud(grabber, target, source, emptyFolder);
                    break;
                }
            }
        }
        // Still null only when no grabber prefix matched the source.
        if (statistics == null) {
            LOG.warn("Unknown protocol for grabbing: {}", source);
            statistics = DownloadStatistics.failed(1);
        }
        statistics.setSource(source);
        statistics.setTarget(target);
        statistics.setStarted(started);
        statistics.setFinished(OffsetDateTime.now());
        statistics.setStartMethod(startMethod);

        lastStatistics.addFirst(statistics);
        // Keeps the history at ten entries by dropping the oldest after each insert.
        if (lastStatistics.size() > 10) {
            lastStatistics.removeLast();
        }
        return statistics;
    }

    /**
     * Downloads the file from given GrabberData.
     *
     * @param data GrabberData with source URL and target information
     * @param grabbers a list of prepared AbstractCloudGrabbers, filled when empty
     * @param startMethod method (MANUAL/SCHEDULER) of downloading started
     * @return the statistics of the download
     */
    private static synchronized DownloadStatistics downloadFile(GrabberData data,
            List<AbstractCloudGrabber> grabbers, DownloadStatistics.StartMethod startMethod) {
        // Passes a null HTTP method, which downloadToOutput treats as GET.
        return downloadFile(data.getUrl(), data.getFileName(), data.isClearFolder(), null, grabbers, startMethod);
    }

    private static Date downloadToOutput(String source, String httpMethod, File dir, OutputStream output) throws IOException, JSONException, UnsuccessfulRequestException {
        Request request;
        // POST and PUT send a JSON listing of the target folder; any other method value, null
        // included, produces a plain GET.
        if ("post".equalsIgnoreCase(httpMethod)) {
            request = new Request.Builder()
                    .url(source)
                    .post(RequestBody.create(MediaType.get("application/json"), preparePostObject(dir).toString()))
                    .build();
        } else if ("put".equalsIgnoreCase(httpMethod)) {
            request = new Request.Builder()
                    .url(source)
                    .put(RequestBody.create(MediaType.get("application/json"), preparePostObject(dir).toString()))
                    .build();
        } else {
            request = new Request.Builder()
                    .url(source)
                    .build();
        }
        try (Response response = HttpUtils.getDefaultSlowClient().newCall(request).execute()) {
            if (response.isSuccessful()) {
                // Parsed from the response's Date header; it is null when the header is missing or
                // unparseable.
                Date fileDate = response.headers().getDate("date");
                IOUtils.copy(response.body().byteStream(), output);
                return fileDate;
            } else {
                // A non-2xx status is thrown, reaches downloadHttp's generic catch, is logged as
                // an error and becomes failed(1).
                throw new UnsuccessfulRequestException("Request to \"" + source + "\" returned "
                        + response.code() + ": \"" + response.message() + "\"", response.code());
            }
        }
    }

    /**
     * Gets the list of last download statistics
     *
     * @return list of statistics
     */
    public static synchronized List<DownloadStatistics> getLastStatistics() {
        // Returns a copy taken under the lock so callers can iterate without racing later
        // downloads.
        return new ArrayList<>(lastStatistics);
    }

    private static JSONObject preparePostObject(File dir) throws JSONException {
        // The folder path length plus one for the separator is cut from each file path, so with
        // folder /c/x the file /c/x/sub/a.jpg is listed as "sub/a.jpg".
        int prefix = dir.getAbsolutePath().length();
        JSONArray currentFiles = new JSONArray();
        // Lists recursively into all subfolders, and only regular files are reported.
        for (File file : FileUtils.listFiles(dir, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE)) {
            if (file.isFile()) {
                String filename = file.getAbsolutePath().substring(prefix + 1);
                currentFiles.put(new JSONObject()
                        .put("name", filename)
                        .put("lastModified", file.lastModified())
                        .put("size", file.length()));
            }
        }
        File contentFolder = new File(FileConstants.CONTENT_PATH);
        // Free space is measured on the content folder as a whole, not on the target folder.
        long storageSpace = contentFolder.getUsableSpace();
        JSONObject object = new JSONObject();
        object.put("currentFiles", currentFiles);
        object.put("storageSpaceFree", storageSpace);
        return object;
    }

    /**
     * Runs the grabber for one id
     *
     * @param id id of the grabber entry in database
     * @return the statistics of the download
     * @throws SQLException if there is error getting data from database
     */
    public static DownloadStatistics runOne(Long id) throws SQLException {
        long start = System.nanoTime();
        GrabberData grabberData = GrabberDao.getInstance().getById(id);
        DownloadStatistics statistics = downloadFile(grabberData, null, DownloadStatistics.StartMethod.MANUAL);

        long end = System.nanoTime();
        // Elapsed seconds are truncated by integer division, so 2.9e9 nanoseconds logs as 2.
        LOG.info("File grabber for id={} finished in {} seconds, statistics: {}", id, (end - start) / 1000000000, statistics);
        return statistics;
    }

    @Override
    public void run() {
        try {
            long start = System.nanoTime();
            // One list shared across all rows, so downloadFile creates the cloud providers only on
            // the first row that needs them.
            List<AbstractCloudGrabber> grabbers = new ArrayList<>(4);
            DownloadStatistics overallStatistics = DownloadStatistics.empty();
            List<GrabberData> allData = GrabberDao.getInstance().getAll();
            for (GrabberData data : allData) {
                DownloadStatistics statistics = downloadFile(data, grabbers, DownloadStatistics.StartMethod.SCHEDULER);
                // After any row with a failed file the task waits a minute before the next row;
                // the wait happens outside the download lock.
                if (statistics.getFilesFailed() > 0) {
                    Thread.sleep(60_000);
                }
                overallStatistics.add(statistics);
            }
            long end = System.nanoTime();
            LOG.info("File grabber finished in {} seconds, statistics: {}", (end - start) / 1000000000, overallStatistics);
        } catch (Exception ex) {
            LOG.error("Can't read grabber database", ex);
        }
    }
}
