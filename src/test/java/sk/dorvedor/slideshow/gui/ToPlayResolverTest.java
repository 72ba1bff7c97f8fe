package sk.dorvedor.slideshow.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.TempStorage;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.gui.play.ImageToPlay;
import sk.dorvedor.slideshow.gui.play.NothingToPlay;
import sk.dorvedor.slideshow.gui.play.ToPlay;
import sk.dorvedor.slideshow.playlist.EntityPlaylistWrapper;
import sk.dorvedor.slideshow.playlist.PlaylistWrapper;

/**
 * The files the item thread's ToPlayResolver picks for RANDOM and ALPHABETICALLY
 * items leave out files outside their play window.
 */
@RunWith(RobolectricTestRunner.class)
public class ToPlayResolverTest {

    private static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TempStorage.use(storage.getRoot());
        DatabaseManager.loadDatabase();
        final long now = System.currentTimeMillis();
        content("a-not-yet.jpg", new Date(now + DAY), null);
        content("b-plain.jpg", null, null);
        content("c-over.jpg", new Date(now - 2 * DAY), new Date(now - DAY));
        content("d-running.png", new Date(now - DAY), new Date(now + DAY));
    }

    @After
    public void tearDown() {
        DatabaseManager.closeDatabase();
    }

    private static void content(final String name, final Date start, final Date delete) throws Exception {
        assertTrue(new File(FileConstants.CONTENT_PATH, name).createNewFile());
        if (start != null || delete != null) {
            FileDataDao.getInstance().create(new FileData(name, start, delete));
        }
    }

    /** The item and its playlist as the items page creates them. */
    private static PlaylistWrapper playlistOf(final ItemType type) throws Exception {
        final Long playlistId = ItemService.getInstance().createItem(new Item("*", type, type.name())).getSecond();
        return new EntityPlaylistWrapper(PlaylistDao.getInstance().get(playlistId));
    }

    @Test
    public void filesOutsideTheirPlayWindowAreNotPicked() throws Exception {
        final ToPlayResolver resolver = new ToPlayResolver();

        final PlaylistWrapper alphabetical = playlistOf(ItemType.ALPHABETICALLY);
        final StringBuilder order = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            final ToPlay toPlay = resolver.resolve(alphabetical, 1);
            assertTrue(toPlay instanceof ImageToPlay);
            order.append(toPlay.getFileName()).append(' ');
        }
        assertEquals("b-plain.jpg d-running.png b-plain.jpg d-running.png ", order.toString());

        final PlaylistWrapper random = playlistOf(ItemType.RANDOM);
        final Set<String> picked = new HashSet<>();
        for (int i = 0; i < 30; i++) {
            picked.add(resolver.resolve(random, 1).getFileName());
        }
        assertEquals(new HashSet<>(Arrays.asList("b-plain.jpg", "d-running.png")), picked);
    }

    @Test
    public void linkFilesLeadToTheFileTheyName() throws Exception {
        final ToPlayResolver resolver = new ToPlayResolver();
        // as a text editor saves it, with a line break at the end
        FileUtils.writeStringToFile(new File(FileConstants.CONTENT_PATH, "today.lnk"), "b-plain.jpg\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(FileConstants.CONTENT_PATH, "now.lnk"), "today.lnk", StandardCharsets.UTF_8);
        assertEquals("b-plain.jpg", resolver.resolveFile("now.lnk", 5).getFileName());

        // links that lead back to themselves give nothing to play
        FileUtils.writeStringToFile(new File(FileConstants.CONTENT_PATH, "ping.lnk"), "pong.lnk", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(FileConstants.CONTENT_PATH, "pong.lnk"), "ping.lnk", StandardCharsets.UTF_8);
        assertTrue(resolver.resolveFile("ping.lnk", 5) instanceof NothingToPlay);
    }
}
