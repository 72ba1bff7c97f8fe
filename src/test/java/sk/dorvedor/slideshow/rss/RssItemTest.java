package sk.dorvedor.slideshow.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.LoopbackHttpServer;
import sk.dorvedor.slideshow.Screen;
import sk.dorvedor.slideshow.TempStorage;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.RssServerMessageDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.RssServerMessage;
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.RssPanelDisplayType;
import sk.dorvedor.slideshow.gui.PlaylistPanel;
import sk.dorvedor.slideshow.gui.ScrollTextView;
import sk.dorvedor.slideshow.panel.RssPanel;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * The RSS item: the messages of a feed served on loopback and the device's own messages (stored
 * as the /rss page stores them), shown in each display type.
 */
@RunWith(RobolectricTestRunner.class)
public class RssItemTest {

    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private LoopbackHttpServer server;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackHttpServer();
    }

    @After
    public void tearDown() {
        // Settings are static; the length limits set in feedFormatsMarkupAndLengths are reset so
        // other tests see the defaults.
        UserSettings.RSS_TITLE_MAX_LENGTH.setValue(null);
        UserSettings.RSS_MESSAGE_MAX_LENGTH.setValue(null);
        server.close();
        DatabaseManager.closeDatabase();
    }

    private String serve(final String path, final String body) {
        return server.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Arguments pair up as title, description, so an odd count runs past the array. Each item's
     * link ends with its index (0, 2, ...), so every item has a different link.
     */
    private static String rss(final String... titlesAndDescriptions) {
        final StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<rss version=\"2.0\"><channel><title>News</title><link>http://127.0.0.1/</link><description>News</description>");
        for (int i = 0; i < titlesAndDescriptions.length; i += 2) {
            feed.append("<item><title>").append(titlesAndDescriptions[i]).append("</title><link>http://127.0.0.1/").append(i)
                    .append("</link><description>").append(titlesAndDescriptions[i + 1]).append("</description></item>");
        }
        return feed.append("</channel></rss>").toString();
    }

    private static Map<String, String> properties(final String urls, final RssPanelDisplayType displayType) {
        final Map<String, String> properties = new HashMap<>();
        properties.put("rssReaderUrl", urls);
        properties.put("textColor", "#FFFFFF");
        properties.put("rssDisplayType", displayType.name());
        properties.put("scrollSpeed", "5");
        return properties;
    }

    /** Text the RSS panel gives the item thread for these settings. */
    private static String text(final Map<String, String> properties) {
        // Each call builds a new panel, yet SINGLE_LINE messages still rotate from call to call,
        // so the rotation position outlives the panel.
        return new RssPanel(400, 100, properties).getTextModel().getText().toString();
    }

    /**
     * Which way the text moves: its scroll position a moment apart, moved as drawing frames would
     * move it (Robolectric draws none).
     */
    private static String movement(final ScrollTextView view) throws InterruptedException {
        // Read the scroller's current position first, so the 300 ms step below measures movement
        // alone.
        view.computeScroll();
        final int x = view.getScrollX();
        final int y = view.getScrollY();
        Screen.run(300);
        view.computeScroll();
        final int dx = view.getScrollX() - x;
        final int dy = view.getScrollY() - y;
        // A growing scroll offset moves the text the other way: rising scrollX is text moving
        // left, rising scrollY is text moving up.
        return dx > 0 ? "left" : dx < 0 ? "right" : dy > 0 ? "up" : dy < 0 ? "down" : "still";
    }

    @Test
    public void rssItemShowsItsMessagesInEachDisplayType() throws Exception {
        Screen.start(folder.newFolder("storage"), "a.jpg");
        final long now = System.currentTimeMillis();
        // No start or end date: always shown.
        RssServerMessageDao.getInstance().create(new RssServerMessage("Sale", "Half price", null, null));
        // Its time ended a day ago, so none of the expected texts contain "Old".
        RssServerMessageDao.getInstance().create(new RssServerMessage("Old", "Over", new Date(now - 2 * DAY), new Date(now - DAY)));
        final String feed = serve("/news.xml", rss("Storm warning", "Strong wind in the afternoon", "Road closed", "Main street closed"));
        final PlaylistPanel panel = ContextHolder.ACTIVITY.getGuiCreator().getMainPlaylistPanel();
        final ScrollTextView shown = panel.getTextView();

        // the device's own messages (those in their time) first, then the feed's
        final String[] expected = {
            "Sale: Half price",
            "Storm warning\nStrong wind in\nthe afternoon",
            "Sale: Half price \u2022 Storm warning: Strong wind in the afternoon \u2022 Road closed: Main street closed",
            "Sale: Half price \u2022 Storm warning: Strong wind in the afternoon \u2022 Road closed: Main street closed",
            "Sale\nHalf price\nStorm warning\nStrong wind in the afternoon\nRoad closed\nMain street closed",
        };
        final RssPanelDisplayType[] types = {RssPanelDisplayType.SINGLE_LINE, RssPanelDisplayType.LINES,
            RssPanelDisplayType.MARQUEE, RssPanelDisplayType.MARQUEE_TO_RIGHT, RssPanelDisplayType.VERTICAL_SCROLL};
        // Indexes line up with types and expected.
        final String[] moves = {"still", "still", "left", "right", "up"};
        for (int i = 0; i < types.length; i++) {
            final Item item = new Item("", ItemType.RSS, "News " + types[i]);
            item.setProperties(properties("local " + feed, types[i]));
            // The second value of createItem's result is the id of the playlist the item was put
            // in.
            final Long playlist = ItemService.getInstance().createItem(item).getSecond();
            shown.setText(""); // the same text as the last item's must still be told apart
            // Setting the playlist by hand makes the panel's item thread play the new item next.
            panel.getItemThread().getCurrentPlaylistResolver().setPlaylist(playlist);
            final String text = expected[i];
            assertTrue(types[i] + " shows " + shown.getText(), Screen.waitFor(8_000,
                    () -> shown.getVisibility() == View.VISIBLE && text.equals(shown.getText().toString())));
            assertEquals(types[i].name(), moves[i], movement(shown));
        }
    }

    @Test
    public void feedFormatsMarkupAndLengths() throws Exception {
        TempStorage.use(folder.getRoot());
        DatabaseManager.loadDatabase();

        // Atom entries, their summary standing for the description; several feeds in one setting
        final String atom = serve("/atom.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><feed xmlns=\"http://www.w3.org/2005/Atom\">"
                + "<title>Club</title><id>urn:club</id><updated>2026-05-01T10:00:00Z</updated>"
                + "<entry><title>Match</title><id>urn:1</id><updated>2026-05-01T10:00:00Z</updated><summary>Saturday at five</summary></entry>"
                + "</feed>");
        final String news = serve("/news.xml", rss("Storm warning", "Strong wind"));
        // Two feeds in one setting, split at the comma with the spaces after it ignored. Their
        // messages follow in the order the feeds are listed, joined by " • ".
        assertEquals("Match: Saturday at five \u2022 Storm warning: Strong wind",
                text(properties(atom + ",  " + news, RssPanelDisplayType.MARQUEE)));

        // markup in a description is shown as it is, or taken out (entities decoded) with removeXml
        final String marked = serve("/marked.xml", rss("Sale &amp; more", "&lt;p&gt;Half &lt;b&gt;price&lt;/b&gt; &amp;amp; free&lt;/p&gt;"));
        final Map<String, String> markup = properties(marked, RssPanelDisplayType.SINGLE_LINE);
        // The feed's XML escaping is decoded once, so "&amp;amp;" shows as "&amp;". removeXml
        // strips the tags and decodes that once more to "&".
        assertEquals("Sale & more: <p>Half <b>price</b> &amp; free</p>", text(markup));
        markup.put("removeXml", "true");
        assertEquals("Sale & more: Half price & free", text(markup));

        // titles and descriptions are cut to the lengths set, ending with an ellipsis
        UserSettings.RSS_TITLE_MAX_LENGTH.setValue(6);
        UserSettings.RSS_MESSAGE_MAX_LENGTH.setValue(11);
        final String longer = serve("/long.xml", rss("Weekend weather", "Sunny on Saturday, rain on Sunday"));
        // Each limit counts the ellipsis: "Weeke" (5) + "…" = 6, and "Sunny on S" (10) + "…" = 11.
        assertEquals("Weeke\u2026: Sunny on S\u2026", text(properties(longer, RssPanelDisplayType.SINGLE_LINE)));
    }

    @Test
    public void titlesOrMessagesAloneAndNoMessages() throws Exception {
        TempStorage.use(folder.getRoot());
        DatabaseManager.loadDatabase();
        // The second message has an empty description.
        final String news = serve("/news.xml", rss("Storm warning", "Strong wind", "Road closed", ""));

        final Map<String, String> titles = properties(news, RssPanelDisplayType.MARQUEE);
        titles.put("showMessage", "false");
        assertEquals("Storm warning \u2022 Road closed", text(titles));
        final Map<String, String> messages = properties(news, RssPanelDisplayType.VERTICAL_SCROLL);
        messages.put("showTitle", "false");
        // The empty description of "Road closed" still gives a line of its own, hence the trailing
        // newline.
        assertEquals("Strong wind\n", text(messages));
        // one message at a time, round and round; one without description has no colon after its title
        final Map<String, String> single = properties(news, RssPanelDisplayType.SINGLE_LINE);
        assertEquals("Storm warning: Strong wind", text(single));
        assertEquals("Road closed", text(single));
        assertEquals("Storm warning: Strong wind", text(single));

        // a feed that cannot be read shows nothing: an empty line, or a blank moving text
        final String missing = news.replace("news", "gone");
        assertEquals("", text(properties(missing, RssPanelDisplayType.SINGLE_LINE)));
        // Moving display types get a single space instead of an empty text.
        assertEquals(" ", text(properties(missing, RssPanelDisplayType.MARQUEE)));
        // Cut-off XML that cannot be parsed counts as a feed that cannot be read.
        final String broken = serve("/broken.xml", "<rss><channel><item><title>Cut off");
        assertEquals(" ", text(properties(broken, RssPanelDisplayType.VERTICAL_SCROLL)));
    }
}
