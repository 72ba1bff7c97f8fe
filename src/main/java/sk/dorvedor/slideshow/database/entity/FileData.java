package sk.dorvedor.slideshow.database.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import lombok.Data;

/**
 * Playing period, sync code and actions of one content file (table file_data).
 */
@Data
public class FileData {

    private Long id;
    private String fileName;
    /**
     * The file is not played before this time; null means no limit.
     */
    private Date startWhen;
    /**
     * The file is deleted after this time; null means never.
     */
    private Date deleteWhen;
    private String syncCode;
    /**
     * Initialized so actions can be added without a null check. The one-argument constructor
     * leaves both dates null.
     */
    private Map<String, String> action = new HashMap<>();

    public FileData(final String fileName) {
        this.fileName = fileName;
    }

    public FileData(final String fileName, final Date startWhen, final Date deleteWhen) {
        // Delegates with a null id, because the entry is not stored yet.
        this(null, fileName, startWhen, deleteWhen);
    }

    public FileData(final Long id, final String fileName, final Date startWhen, final Date deleteWhen) {
        this.id = id;
        this.fileName = fileName;
        this.startWhen = startWhen;
        this.deleteWhen = deleteWhen;
    }
}
