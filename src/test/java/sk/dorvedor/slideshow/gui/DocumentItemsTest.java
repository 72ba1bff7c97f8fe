package sk.dorvedor.slideshow.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import sk.dorvedor.slideshow.AppHost;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.Screen;
import sk.dorvedor.slideshow.SlideshowActivity;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.RssServerMessageDao;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.database.entity.RssServerMessage;
import sk.dorvedor.slideshow.database.service.ItemService;
import sk.dorvedor.slideshow.enums.ItemType;

/**
 * Document-like items as a viewer sees them in the main panel of the running app: the instruction
 * screen of an empty device, PDF pages, spreadsheets, HTML and .url pages, text (static and
 * scrolling), date and time, and the name day. Each item is played through a playlist of its own,
 * set as the operator's playlist/set does.
 * <p>
 * pdfium-android ships Android-only native libraries, so its core is replaced by
 * {@link ShadowPdfiumCore}, which renders the pages with PDFBox.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DocumentItemsTest.ShadowPdfiumCore.class)
public class DocumentItemsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ItemThread main;
    private PlaylistPanel panel;

    @After
    public void stop() {
        DatabaseManager.closeDatabase();
    }

    @Test
    public void documentItemsShowInTheMainPanel() throws Exception {
        final File storage = folder.newFolder("storage");
        final int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        new File(storage, "slideshow").mkdirs();
        Files.writeString(new File(storage, "slideshow/settings.xml").toPath(),
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                        + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                        + "<properties><entry key=\"http_port\">" + port + "</entry></properties>\n");
        // the device's network: address 127.0.0.1
        final ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        final LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress(InetAddress.getByName("127.0.0.1"), 8));
        shadowOf(connectivity).setLinkProperties(connectivity.getActiveNetwork(), link);

        final List<Activity> live = AppHost.start(storage, 60_000, activities -> activities.stream()
                .anyMatch(SlideshowActivity.class::isInstance) && PlatformDependentFactory.getMainItemThread() != null);
        final SlideshowActivity activity = (SlideshowActivity) live.stream().filter(SlideshowActivity.class::isInstance)
                .findFirst().orElseThrow(() -> new AssertionError("no slideshow running"));
        main = PlatformDependentFactory.getMainItemThread();
        panel = activity.getGuiCreator().getMainPlaylistPanel();
        final ShadowWebView web = shadowOf(panel.getWebView());
        web.performSuccessfulPageLoadClientCallbacks(); // pages load (and finish) at once

        // Instruction screen (no content yet): its QR code leads to the device's web interface
        final String deviceUrl = "http://127.0.0.1:" + port;
        assertTrue(waitFor(() -> web.getLastLoadDataWithBaseURL() != null
                && web.getLastLoadDataWithBaseURL().data.contains(deviceUrl)));
        final String intro = web.getLastLoadDataWithBaseURL().data;
        assertTrue(qrCodes(intro).contains(deviceUrl));
        assertEquals(401, ((HttpURLConnection) new URL(deviceUrl + "/").openConnection()).getResponseCode());

        final String content = FileConstants.CONTENT_PATH;

        // PDF: each page is shown as a bitmap for the item length, then the next page
        writePdf(new File(content, "doc.pdf"));
        play(new Item("doc.pdf", ItemType.IMAGE, "PDF"));
        assertTrue(waitFor(() -> centerColor() == Color.BLUE));
        final Bitmap page = shownBitmap();
        assertEquals(Color.WHITE, page.getPixel(2, 2));
        assertEquals((double) 300 / 400, (double) page.getWidth() / page.getHeight(), 0.02);
        main.interrupt();
        assertTrue(waitFor(() -> centerColor() == Color.RED));

        // Spreadsheets: the shown cells of the active sheet as an HTML table in the web view
        writeWorkbook(new XSSFWorkbook(), new File(content, "sheet.xlsx"));
        writeWorkbook(new HSSFWorkbook(), new File(content, "sheet.xls"));
        for (String sheet : new String[] {"sheet.xlsx", "sheet.xls"}) {
            play(new Item(sheet, ItemType.IMAGE, sheet));
            assertTrue(sheet, waitFor(() -> web.getLastLoadDataWithBaseURL() != null
                    && web.getLastLoadDataWithBaseURL().data.contains(">" + sheet + "</td>")));
            final String html = web.getLastLoadDataWithBaseURL().data;
            assertTrue(html, html.contains("<td style='font-weight:bold;'>Fruit</td>"));
            assertTrue(html, html.contains(">42</td>"));
            assertTrue(html, html.contains("background-color:#ffff00;"));
            assertEquals(View.VISIBLE, panel.getWebView().getVisibility());
        }

        // HTML file: the web view opens the file itself
        Files.writeString(new File(content, "page.html").toPath(), "<html><body><h1>Welcome</h1></body></html>");
        play(new Item("page.html", ItemType.IMAGE, "HTML"));
        assertTrue(waitFor(() -> ("file://" + content + "page.html").equals(web.getLastLoadedUrl())));

        // .url file: the URL it names, with its script run on the loaded page
        final String script = "document.body.style.background='black';";
        Files.writeString(new File(content, "site.url").toPath(),
                "[InternetShortcut]\nURL=" + deviceUrl + "/login\nJAVASCRIPT=" + script + "\nZOOM=150\n");
        play(new Item("site.url", ItemType.IMAGE, "URL"));
        assertTrue(waitFor(() -> (deviceUrl + "/login").equals(web.getLastLoadedUrl())));
        assertTrue(waitFor(() -> script.equals(web.getLastEvaluatedJavascript())));

        // Text file and text item: static text in the text view, in the item's color
        Files.writeString(new File(content, "note.txt").toPath(), "First line\nSecond line");
        play(new Item("note.txt", ItemType.IMAGE, "Note"));
        assertTrue(waitFor(() -> textShown("First line\nSecond line")));
        final Item text = new Item("", ItemType.TEXT, "Text");
        text.getProperties().put("text", "Opening hours 9-17");
        text.getProperties().put("textColor", "#ff0000");
        play(text);
        assertTrue(waitFor(() -> textShown("Opening hours 9-17")));
        assertEquals(Color.RED, panel.getTextView().getCurrentTextColor());
        final int staticX = panel.getTextView().getScrollX();
        Screen.run(300);
        panel.getTextView().computeScroll();
        assertEquals(staticX, panel.getTextView().getScrollX());

        // Scrolling text (a marquee of the device's own RSS messages) moves across the panel
        RssServerMessageDao.getInstance().create(new RssServerMessage("News", "The shop opens at nine", null, null));
        final Item marquee = new Item("", ItemType.RSS, "Marquee");
        marquee.getProperties().put("rssReaderUrl", "local");
        marquee.getProperties().put("rssDisplayType", "MARQUEE");
        marquee.getProperties().put("scrollSpeed", "5");
        play(marquee);
        assertTrue(waitFor(() -> textShown("News: The shop opens at nine")));
        final List<Integer> positions = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            panel.getTextView().computeScroll();
            positions.add(panel.getTextView().getScrollX());
            Screen.run(200);
        }
        assertTrue(positions.toString(), positions.get(0) < positions.get(1) && positions.get(1) < positions.get(2));

        // Date and time: drawn into a bitmap of the panel's size in the item's color
        final Item clock = new Item("", ItemType.DATE_TIME, "Clock");
        clock.getProperties().put("timeFormat", "HH:mm");
        clock.getProperties().put("dateFormat", "d. MMMM yyyy");
        clock.getProperties().put("locale", "en");
        clock.getProperties().put("textColor", "#00ff00");
        play(clock);
        assertTrue(waitFor(() -> shownBitmap() != null && count(shownBitmap(), Color.GREEN) > 50));
        assertEquals(panel.getWidth(), shownBitmap().getWidth());
        assertEquals(panel.getHeight(), shownBitmap().getHeight());

        // Name day: today's names from the calendar file shipped with the app
        final Item nameDay = new Item("", ItemType.NAME_DAY, "Name day");
        nameDay.getProperties().put("nameDayCalendar", "hu.csv");
        nameDay.getProperties().put("textBefore", "Névnap:");
        play(nameDay);
        final String names = todaysNames("/name-day-list/name-day/hu.csv");
        assertTrue(names, waitFor(() -> textShown("Névnap:\n" + names)));
    }

    /** Plays the item in a playlist of its own on the main panel. */
    private void play(final Item item) throws Exception {
        final Long playlist = ItemService.getInstance().createItem(item).getSecond();
        main.getCurrentPlaylistResolver().setPlaylist(playlist);
        // the item thread names a file item by its file, a panel item by its description
        assertTrue(item.getLabel(), Screen.shows(item.getFileName().isEmpty() ? item.getDescription() : item.getFileName()));
    }

    private static boolean waitFor(final BooleanSupplier condition) throws InterruptedException {
        return Screen.waitFor(8_000, condition);
    }

    private boolean textShown(final String text) {
        return panel.getTextView().getVisibility() == View.VISIBLE && text.equals(panel.getTextView().getText().toString());
    }

    /** Bitmap of the visible image view of the main panel, or null. */
    private Bitmap shownBitmap() {
        final ViewGroup view = panel.getView();
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getChildAt(i) instanceof ImageView && view.getChildAt(i).getVisibility() == View.VISIBLE
                    && ((ImageView) view.getChildAt(i)).getDrawable() instanceof BitmapDrawable) {
                return ((BitmapDrawable) ((ImageView) view.getChildAt(i)).getDrawable()).getBitmap();
            }
        }
        return null;
    }

    private int centerColor() {
        final Bitmap bitmap = shownBitmap();
        return bitmap == null ? 0 : bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static int count(final Bitmap bitmap, final int color) {
        final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return (int) java.util.Arrays.stream(pixels).filter(pixel -> pixel == color).count();
    }

    /** Texts of the QR codes (PNG data URIs) in the page. */
    private static List<String> qrCodes(final String html) throws Exception {
        final List<String> texts = new ArrayList<>();
        final Matcher matcher = Pattern.compile("data:image/png;base64,([A-Za-z0-9+/=]+)").matcher(html);
        while (matcher.find()) {
            final byte[] png = Base64.getDecoder().decode(matcher.group(1));
            final Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
            final int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            texts.add(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
        }
        return texts;
    }

    /** Two pages of 300 x 400 points: a blue square in the middle of the first, a red one in the second. */
    private static void writePdf(final File file) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (java.awt.Color color : new java.awt.Color[] {java.awt.Color.BLUE, java.awt.Color.RED}) {
                final PDPage page = new PDPage(new PDRectangle(300, 400));
                document.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    stream.setNonStrokingColor(color);
                    stream.addRect(100, 150, 100, 100);
                    stream.fill();
                }
            }
            document.save(file);
        }
    }

    /** A bold header, a number and a yellow cell. */
    private static void writeWorkbook(final Workbook workbook, final File file) throws Exception {
        final Font bold = workbook.createFont();
        bold.setBold(true);
        final CellStyle header = workbook.createCellStyle();
        header.setFont(bold);
        final CellStyle yellow = workbook.createCellStyle();
        yellow.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
        yellow.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        final Row first = workbook.createSheet("Stock").createRow(0);
        first.createCell(0).setCellValue("Fruit");
        first.getCell(0).setCellStyle(header);
        final Row second = workbook.getSheet("Stock").createRow(1);
        second.createCell(0).setCellValue("Bananas");
        second.getCell(0).setCellStyle(yellow);
        second.createCell(1).setCellValue(42);
        second.createCell(2).setCellValue(file.getName());
        try (OutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        }
        workbook.close();
    }

    private static String todaysNames(final String calendar) throws Exception {
        final String day = String.format("%tm-%<td", new java.util.Date());
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                DocumentItemsTest.class.getResourceAsStream(calendar), StandardCharsets.UTF_8))) {
            return reader.lines().filter(line -> line.startsWith(day)).findFirst()
                    .map(line -> line.substring(6)).orElseThrow(AssertionError::new);
        }
    }

    /**
     * Stand-in for pdfium's native core (its libraries are built for Android only): opens and
     * renders the document with PDFBox, white page first as pdfium does.
     */
    @Implements(PdfiumCore.class)
    public static class ShadowPdfiumCore {

        private static final Map<PdfDocument, PDDocument> DOCUMENTS = new HashMap<>();

        @Implementation
        protected PdfDocument newDocument(final ParcelFileDescriptor fd) throws java.io.IOException {
            final PdfDocument document = ReflectionHelpers.callConstructor(PdfDocument.class);
            try (FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
                DOCUMENTS.put(document, PDDocument.load(in));
            }
            return document;
        }

        @Implementation
        protected int getPageCount(final PdfDocument document) {
            return DOCUMENTS.get(document).getNumberOfPages();
        }

        @Implementation
        protected long openPage(final PdfDocument document, final int page) {
            return page;
        }

        @Implementation
        protected int getPageWidthPoint(final PdfDocument document, final int page) {
            return (int) DOCUMENTS.get(document).getPage(page).getMediaBox().getWidth();
        }

        @Implementation
        protected int getPageHeightPoint(final PdfDocument document, final int page) {
            return (int) DOCUMENTS.get(document).getPage(page).getMediaBox().getHeight();
        }

        @Implementation
        protected void renderPageBitmap(final PdfDocument document, final Bitmap bitmap, final int page, final int startX,
                final int startY, final int width, final int height) {
            final BufferedImage rendered;
            try {
                rendered = new PDFRenderer(DOCUMENTS.get(document)).renderImage(page, (float) width / getPageWidthPoint(document, page));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
            final BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            final Graphics2D graphics = scaled.createGraphics();
            graphics.setColor(java.awt.Color.WHITE);
            graphics.fillRect(0, 0, width, height);
            graphics.drawImage(rendered, 0, 0, width, height, null);
            graphics.dispose();
            bitmap.setPixels(scaled.getRGB(0, 0, width, height, null, 0, width), 0, width, startX, startY, width, height);
        }

        @Implementation
        protected void closeDocument(final PdfDocument document) {
            try {
                DOCUMENTS.remove(document).close();
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
    }
}
