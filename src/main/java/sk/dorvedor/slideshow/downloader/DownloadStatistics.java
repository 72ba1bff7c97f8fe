package sk.dorvedor.slideshow.downloader;

import java.time.OffsetDateTime;

import org.apache.commons.io.FileUtils;

import lombok.Getter;
import lombok.Setter;

/**
 * Counts of one download run (or of several added together) with its source, target and times.
 */
@Getter
@Setter
public class DownloadStatistics {

    /**
     * How the download was started.
     */
    public enum StartMethod {
        MANUAL, SCHEDULER, API
    }

    private int filesDownloaded;
    private int filesFailed;
    private int filesSkipped;
    private int filesNotChanged;
    /**
     * Bytes transferred.
     */
    private long dataSize;
    private String source;
    private String target;
    private OffsetDateTime started;
    private OffsetDateTime finished;
    private StartMethod startMethod;

    private DownloadStatistics(final int downloaded, final int failed, final int skipped, final int notChanged, final long dataSize) {
        this.filesDownloaded = downloaded;
        this.filesFailed = failed;
        this.filesSkipped = skipped;
        this.filesNotChanged = notChanged;
        this.dataSize = dataSize;
    }

    public static DownloadStatistics empty() {
        return new DownloadStatistics(0, 0, 0, 0, 0);
    }

    public static DownloadStatistics success(final int files, final long dataSize) {
        return new DownloadStatistics(files, 0, 0, 0, dataSize);
    }

    public static DownloadStatistics failed(final int files) {
        return failed(files, 0);
    }

    public static DownloadStatistics failed(final int files, final long dataSize) {
        return new DownloadStatistics(0, files, 0, 0, dataSize);
    }

    public static DownloadStatistics skipped(final int files) {
        return new DownloadStatistics(0, 0, files, 0, 0);
    }

    public static DownloadStatistics notChanged(final int files) {
        return new DownloadStatistics(0, 0, 0, files, 0);
    }

    /**
     * Adds the counts of other statistics to these.
     */
    public void add(final DownloadStatistics other) {
        filesDownloaded += other.filesDownloaded;
        filesFailed += other.filesFailed;
        filesSkipped += other.filesSkipped;
        filesNotChanged += other.filesNotChanged;
        dataSize += other.dataSize;
    }

    /**
     * @return the counts for people, e.g. "Downloaded: 2 (1.5 MB), not changed: 3, skipped: 0, failed: 0"
     */
    public String getFullString() {
        return "Downloaded: " + filesDownloaded + " (" + FileUtils.byteCountToDisplaySize(dataSize)
                + "), not changed: " + filesNotChanged + ", skipped: " + filesSkipped + ", failed: " + filesFailed;
    }

    @Override
    public String toString() {
        return "DownloadStatistics{downloaded=" + filesDownloaded + ", failed=" + filesFailed + ", skipped=" + filesSkipped
                + ", notChanged=" + filesNotChanged + ", dataSize=" + dataSize + ", source=" + source + ", target=" + target
                + ", startMethod=" + startMethod + "}";
    }
}
