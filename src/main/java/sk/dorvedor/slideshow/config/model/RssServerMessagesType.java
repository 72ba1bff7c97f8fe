package sk.dorvedor.slideshow.config.model;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Namespace;
import org.simpleframework.xml.Root;

import lombok.Getter;
import lombok.Setter;

/**
 * Messages of the device's own RSS feed; when it has no rssMessage element the list is null.
 */
@Getter
@Setter
@Namespace(reference = "http://slideshow.digital/configuration/v4_0")
@Root(name = "RssServerMessagesType")
public class RssServerMessagesType {

    /**
     * Inline list: rssMessage elements sit directly in this element with no wrapper. Being
     * optional, having none leaves the field null.
     */
    @ElementList(name = "rssMessage", entry = "rssMessage", inline = true, required = false)
    private List<RssServerMessageType> rssMessage;
}
