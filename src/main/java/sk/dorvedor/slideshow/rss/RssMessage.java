package sk.dorvedor.slideshow.rss;

import lombok.Getter;

/**
 * One message of an RSS feed: its title and description.
 */
@Getter
public class RssMessage {

    /**
     * RssReader always passes non-null texts, empty when missing.
     */
    private final String header;
    private final String description;

    public RssMessage(final String header, final String description) {
        this.header = header;
        this.description = description;
    }
}
