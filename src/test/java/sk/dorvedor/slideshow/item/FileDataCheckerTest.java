package sk.dorvedor.slideshow.item;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Date;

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
import sk.dorvedor.slideshow.database.entity.FileData;

/**
 * The FileDataChecker timer deletes the files whose delete date has passed.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDataCheckerTest {

    private static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TempStorage.use(storage.getRoot());
        DatabaseManager.loadDatabase();
    }

    @After
    public void tearDown() {
        DatabaseManager.closeDatabase();
    }

    private static File content(final String name, final Date start, final Date delete) throws Exception {
        final File file = new File(FileConstants.CONTENT_PATH, name);
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        if (start != null || delete != null) {
            FileDataDao.getInstance().create(new FileData(name, start, delete));
        }
        return file;
    }

    @Test
    public void deletesFilesPastTheirDeleteDateAndKeepsTheOthers() throws Exception {
        final long now = System.currentTimeMillis();
        final File expired = content("promo/expired.jpg", new Date(now - 3 * DAY), new Date(now - DAY));
        final File running = content("running.jpg", new Date(now - DAY), new Date(now + DAY));
        final File notYet = content("not-yet.jpg", new Date(now + DAY), null);
        final File plain = content("plain.jpg", null, null);
        // A row pointing outside the content folder must not delete anything there
        final File outside = new File(FileConstants.MAIN_PATH, "outside.jpg");
        assertTrue(outside.createNewFile());
        FileDataDao.getInstance().create(new FileData("../outside.jpg", null, new Date(now - DAY)));

        // the delete date given to "sale_1.jpg" is its own, not that of "sale-1.jpg"
        final File sale = content("sale-1.jpg", new Date(now - DAY), new Date(now + DAY));
        final File saleOver = content("sale_1.jpg", null, null);
        FileDataDao.getInstance().createOrUpdate(new FileData("sale_1.jpg", null, new Date(now - DAY)));

        new FileDataChecker().run();

        assertFalse(expired.exists());
        assertNull(FileDataDao.getInstance().getFileData("promo/expired.jpg"));
        assertTrue(running.exists());
        assertNotNull(FileDataDao.getInstance().getFileData("running.jpg"));
        assertTrue(notYet.exists());
        assertTrue(plain.exists());
        assertTrue(outside.exists());
        assertTrue(sale.exists());
        assertFalse(saleOver.exists());
    }
}
