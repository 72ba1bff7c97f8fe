package sk.dorvedor.slideshow.rss;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.text.StringEscapeUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import sk.dorvedor.slideshow.database.dao.RssServerMessageDao;
import sk.dorvedor.slideshow.database.entity.RssServerMessage;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.HttpUtils;

/**
 * Reads messages of one or more RSS (or Atom) feeds, separated by spaces, commas or semicolons.
 * The address "local" stands for the messages entered on the device's RSS page. Messages are
 * read again when they are older than {@link #REFRESH_MS}; on an error the old ones are kept.
 */
public class RssReader {

    private static final Logger LOG = LoggerFactory.getLogger(RssReader.class);
    private static final long REFRESH_MS = 10 * 60 * 1000L;
    private static final Map<String, RssReader> INSTANCES = new HashMap<>();

    private final String urls;
    private final boolean removeXml;
    private List<RssMessage> messages = Collections.emptyList();
    private long lastRead;
    private int nextIndex;

    private RssReader(final String urls, final boolean removeXml) {
        this.urls = urls;
        this.removeXml = removeXml;
    }

    /**
     * @param urls feed addresses, or "local"
     * @param removeXml true to strip markup from the descriptions
     * @return the shared reader for these addresses
     */
    public static synchronized RssReader getInstance(final String urls, final boolean removeXml) {
        final String key = removeXml + "|" + urls;
        RssReader reader = INSTANCES.get(key);
        if (reader == null) {
            reader = new RssReader(urls, removeXml);
            INSTANCES.put(key, reader);
        }
        return reader;
    }

    /**
     * @return all current messages
     */
    public synchronized List<RssMessage> getAllMessages() {
        refresh();
        return new ArrayList<>(messages);
    }

    /**
     * @return the message after the one returned last time (cycling), or an empty message
     */
    public synchronized RssMessage getNextMessage() {
        refresh();
        if (messages.isEmpty()) {
            return new RssMessage("", "");
        }
        if (nextIndex >= messages.size()) {
            nextIndex = 0;
        }
        return messages.get(nextIndex++);
    }

    private void refresh() {
        // Local messages come from the database and are cheap to read, so they are read every time
        if (!"local".equalsIgnoreCase(urls.trim()) && System.currentTimeMillis() - lastRead < REFRESH_MS) {
            return;
        }
        final List<RssMessage> result = new ArrayList<>();
        try {
            for (String url : urls.trim().split("[\\s,;]+")) {
                if ("local".equalsIgnoreCase(url)) {
                    for (RssServerMessage message : RssServerMessageDao.getInstance().getAllCurrent()) {
                        result.add(createMessage(message.getTitle(), message.getDescription()));
                    }
                } else if (!url.isEmpty()) {
                    readFeed(url, result);
                }
            }
            messages = result;
            lastRead = System.currentTimeMillis();
        } catch (Exception ex) {
            LOG.warn("Can't read RSS from '{}'", urls, ex);
        }
    }

    private void readFeed(final String url, final List<RssMessage> result) throws Exception {
        final String page = HttpUtils.getHttpPage(url);
        final DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // External DTDs and entities are read as empty, so a feed makes the parser read no file and
        // ask no other host
        builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        final Document document = builder.parse(new InputSource(new StringReader(page)));
        // RSS uses <item>, Atom uses <entry>
        NodeList items = document.getElementsByTagName("item");
        if (items.getLength() == 0) {
            items = document.getElementsByTagName("entry");
        }
        for (int i = 0; i < items.getLength(); i++) {
            final Element item = (Element) items.item(i);
            String description = getChildText(item, "description");
            if (description.isEmpty()) {
                description = getChildText(item, "summary");
            }
            result.add(createMessage(getChildText(item, "title"), description));
        }
    }

    private static String getChildText(final Element element, final String name) {
        final NodeList list = element.getElementsByTagName(name);
        return list.getLength() > 0 ? list.item(0).getTextContent().trim() : "";
    }

    private RssMessage createMessage(String title, String description) {
        title = title == null ? "" : title;
        description = description == null ? "" : description;
        if (removeXml) {
            title = StringEscapeUtils.unescapeHtml4(title.replaceAll("<[^>]*>", "")).trim();
            description = StringEscapeUtils.unescapeHtml4(description.replaceAll("<[^>]*>", "")).trim();
        }
        return new RssMessage(shorten(title, UserSettings.RSS_TITLE_MAX_LENGTH.getInteger()),
                shorten(description, UserSettings.RSS_MESSAGE_MAX_LENGTH.getInteger()));
    }

    private static String shorten(final String text, final Integer maxLength) {
        if (maxLength == null || maxLength <= 0 || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength - 1).trim() + "\u2026";
    }
}
