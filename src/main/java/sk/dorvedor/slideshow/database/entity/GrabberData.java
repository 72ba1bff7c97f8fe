package sk.dorvedor.slideshow.database.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A file the grabber downloads periodically from an URL (table grabber_data).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class GrabberData {

    private Long id;
    private String url;
    private String fileName;
    /**
     * Clear the target folder before the download is unpacked into it.
     */
    private boolean clearFolder;

    public GrabberData(final String url, final String fileName, final boolean clearFolder) {
        // A null id marks the entry as not stored yet. The all-arguments constructor follows the
        // field order.
        this(null, url, fileName, clearFolder);
    }
}
