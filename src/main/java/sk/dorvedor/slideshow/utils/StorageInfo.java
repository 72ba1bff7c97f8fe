/*
 * Describes one storage location for a selection list: its path, a read-only flag, and free and
 * total space. getDesc builds the visible label. Identity rests on the path alone, and a null or
 * empty path stands for internal storage.
 */
package sk.dorvedor.slideshow.utils;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.SelectItem;
import sk.dorvedor.slideshow.localization.Localization;

public class StorageInfo implements SelectItem {

    private final String path;
    private final boolean readOnly;
    private final long freeSpace;

    public StorageInfo(String path, boolean readOnly, long freeSpace, long totalSpace) {
        this.path = path;
        this.readOnly = readOnly;
        this.freeSpace = freeSpace;
        this.totalSpace = totalSpace;
    }

    private final long totalSpace;

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        StorageInfo that = (StorageInfo) o;
        // A null and an empty path are treated as the same internal storage, matching getDesc,
        // which shows the localized internal label for either.
        if (StringUtils.isEmpty(path) && StringUtils.isEmpty(that.path)) {
            return true;
        }
        return Objects.equals(path, that.path);
    }

    @Override
    public String getDesc() {
        StringBuilder sb = new StringBuilder();
        // The numbers are printed as given, followed by a literal MB. For example, path /mnt/usb
        // with free 512 and total 2048 gives "/mnt/usb (<free> 512 MB <out_of> 2048 MB)".
        sb.append(path != null && !path.isEmpty() ? path : Localization.getString("internal_storage"))
                .append(" (")
                .append(Localization.getString("free"))
                .append(" ")
                .append(freeSpace)
                .append(" MB ")
                .append(Localization.getString("out_of"))
                .append(" ")
                .append(totalSpace)
                .append(" MB");
        if (readOnly) {
            // The read-only marker goes inside the parentheses, as in "... 2048 MB, readonly)".
            sb.append(", ").append("readonly)");
        } else {
            sb.append(")");
        }
        return sb.toString();
    }

    public String getPath() {
        return path;
    }

    public long getTotalSpace() {
        return totalSpace;
    }

    @Override
    public int hashCode() {
        // Objects.hash gives 31 for both a null path and an empty one, so it agrees with equals
        // treating them as equal.
        return Objects.hash(path);
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    @Override
    public String toString() {
        // Returns the raw path, which may be null or empty for internal storage.
        return path;
    }
}
