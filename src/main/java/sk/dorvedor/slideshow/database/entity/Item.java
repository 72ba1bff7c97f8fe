package sk.dorvedor.slideshow.database.entity;

import java.util.HashMap;
import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;
import sk.dorvedor.slideshow.enums.ItemType;

/**
 * Content item (table item): a file pattern, a stream URL or a custom panel, with its type
 * specific properties.
 */
@Data
@NoArgsConstructor
public class Item {

    private Long id;
    private String fileName;
    private ItemType type;
    private String description;
    /**
     * Never null for a new item. It holds the type-specific settings.
     */
    private Map<String, String> properties = new HashMap<>();
    /**
     * Folder the file name is relative to; not stored, null means the content folder.
     */
    private String contentPath;

    public Item(final String fileName, final ItemType type, final String description) {
        this(null, fileName, type, description);
    }

    public Item(final Long id, final String fileName, final ItemType type, final String description) {
        this.id = id;
        this.fileName = fileName;
        this.type = type;
        this.description = description;
    }

    /**
     * @return description, or the file name when there is no description
     */
    public String getLabel() {
        // An empty description also falls back to the file name, so the label is null only when
        // the file name is.
        return description != null && !description.isEmpty() ? description : fileName;
    }
}
