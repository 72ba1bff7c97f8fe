package sk.dorvedor.slideshow.csv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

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
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Play windows from setup.csv (USB and cloud copies) and from dates in uploaded file names.
 */
@RunWith(RobolectricTestRunner.class)
public class FileDataParserTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        TempStorage.use(storage.getRoot());
        DatabaseManager.loadDatabase();
    }

    @After
    public void tearDown() {
        UserSettings.DEVICE_NAME.setValue(null);
        DatabaseManager.closeDatabase();
    }

    private static FileDataParser parse(final String csv) throws Exception {
        final FileDataParser parser = new FileDataParser(new File(FileConstants.CONTENT_PATH));
        parser.parseCsv(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
        return parser;
    }

    private static Date date(final String text) throws Exception {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text);
    }

    @Test
    public void setupCsvRulesGiveThePlayWindowsOfFilesAndFolders() throws Exception {
        final FileDataParser parser = parse("\uFEFF# play windows\n"
                + "KEEP_FILES;true\n"
                + "\\Summer\\;2000-06-01;2999-08-31\n"
                + "old,2000-01-01,2001-01-01\n"
                + "open.jpg;;2999-01-01 12:30\n");

        assertTrue(parser.isKeepFiles());
        // A folder rule covers everything below it
        final FileConfig summer = parser.getFileDates("summer/beach/sun.jpg");
        assertEquals(date("2000-06-01 00:00:00"), summer.getPlayStart());
        assertEquals("a date-only end lasts the whole day", date("2999-08-31 23:59:59"), summer.getPlayEnd());
        assertFalse(summer.isExpired());
        assertTrue(parser.getFileDates("old/x.jpg").isExpired());
        final FileConfig open = parser.getFileDates("open.jpg");
        assertNull(open.getPlayStart());
        assertEquals(date("2999-01-01 12:30:00"), open.getPlayEnd());
        assertNull(parser.getFileDates("other/summer/x.jpg"));
    }

    @Test
    public void devicesLineWithoutThisDeviceStopsProcessing() throws Exception {
        UserSettings.DEVICE_NAME.setValue("Lobby");
        try {
            parse("DEVICES;entrance;hall\nphotos;2000-01-01;\n");
            fail("folder for other devices was processed");
        } catch (DontProcessException expected) {
            // nothing of the folder is copied
        }
        assertFalse(parse("DEVICES;entrance;lobby\n").isKeepFiles());
    }

    @Test
    public void dateInUploadedFileNameGivesItsPlayWindow() throws Exception {
        UploadFileChecker.checkZipAndFileName("", "sale[2000-02-01_2999-02-28].jpg");
        UploadFileChecker.checkZipAndFileName("", "news[2999-03-05].jpg");
        UploadFileChecker.checkZipAndFileName("", "plain.jpg");
        UploadFileChecker.checkZipAndFileName("", "from[2999-01-01_].jpg");

        final FileData sale = FileDataDao.getInstance().getFileData("sale[2000-02-01_2999-02-28].jpg");
        assertEquals(date("2000-02-01 00:00:00"), sale.getStartWhen());
        assertEquals(date("2999-02-28 23:59:59"), sale.getDeleteWhen());
        final FileData news = FileDataDao.getInstance().getFileData("news[2999-03-05].jpg");
        assertNull(news.getStartWhen());
        assertEquals(date("2999-03-05 23:59:59"), news.getDeleteWhen());
        // Only a name with an end stores a window; a start alone stores nothing
        assertNull(FileDataDao.getInstance().getFileData("from[2999-01-01_].jpg"));
        assertNull(FileDataDao.getInstance().getFileData("plain.jpg"));
    }
}
