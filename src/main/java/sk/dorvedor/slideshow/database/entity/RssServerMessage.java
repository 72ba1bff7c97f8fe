package sk.dorvedor.slideshow.database.entity;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Message of the device's own RSS feed (table rss_server_message), shown between the optional
 * start and end times.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class RssServerMessage {

    private Long id;
    private String title;
    private String description;
    private Date startWhen;
    private Date endWhen;

    public RssServerMessage(final String title, final String description, final Date startWhen, final Date endWhen) {
        this(null, title, description, startWhen, endWhen);
    }
}
