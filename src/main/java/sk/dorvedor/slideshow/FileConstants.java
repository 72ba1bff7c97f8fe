/*
 * Defines the file extensions the player recognizes, grouped by content kind, and the paths of its
 * working files. ALL_EXTENSIONS is filled in the static block as the union of every group except
 * APK_EXTENSIONS. The path fields start unset and get values only from setFileConstants, which
 * builds them from MAIN_PATH and INTERNAL_PATH, so those two must be assigned first.
 */
package sk.dorvedor.slideshow;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class FileConstants {

    public static final Set<String> IMAGE_EXTENSIONS = new HashSet<>(Arrays.asList("jpg", "jpeg", "png", "bmp", "gif", "webp", "svg", "heic", "heif"));
    public static final Set<String> PDF_EXENTENSIONS = new HashSet<>(Collections.singletonList("pdf"));
    public static final Set<String> VIDEO_EXTENSIONS = new HashSet<>(Arrays.asList("mpg", "mpeg", "avi", "mp4", "3gp", "mkv", "ts", "flv", "f4v", "webm", "wmv", "m2v", "m4v", "mov"));
    public static final Set<String> EXCEL_EXTENSIONS = new HashSet<>(Arrays.asList("xls", "xlsx"));
    public static final Set<String> HTML_EXTENSIONS = new HashSet<>(Arrays.asList("html", "htm", "xhtml"));
    public static final Set<String> ARCHIVE_EXTENSIONS = new HashSet<>(Arrays.asList("zip", "tar", "ar"));
    public static final Set<String> URL_EXTENSIONS = new HashSet<>(Collections.singletonList("url"));
    public static final Set<String> RSS_EXTENSIONS = new HashSet<>(Arrays.asList("xml", "rss"));
    public static final Set<String> TXT_EXTENSIONS = new HashSet<>(Collections.singletonList("txt"));
    public static final Set<String> AUDIO_EXTENSIONS = new HashSet<>(Arrays.asList("aac", "flac", "mp3", "wav", "ogg", "mid"));
    public static final Set<String> LINK_EXTENSIONS = new HashSet<>(Arrays.asList("lnk"));
    public static final Set<String> APK_EXTENSIONS = new HashSet<>(Arrays.asList("apk"));
    /**
     * Filled by the static block below, which runs after the group sets above because static
     * initializers run in textual order.
     */
    public static final Set<String> ALL_EXTENSIONS = new HashSet<>();

    static {
        ALL_EXTENSIONS.addAll(IMAGE_EXTENSIONS);
        ALL_EXTENSIONS.addAll(PDF_EXENTENSIONS);
        ALL_EXTENSIONS.addAll(VIDEO_EXTENSIONS);
        ALL_EXTENSIONS.addAll(EXCEL_EXTENSIONS);
        ALL_EXTENSIONS.addAll(HTML_EXTENSIONS);
        ALL_EXTENSIONS.addAll(ARCHIVE_EXTENSIONS);
        ALL_EXTENSIONS.addAll(URL_EXTENSIONS);
        ALL_EXTENSIONS.addAll(RSS_EXTENSIONS);
        ALL_EXTENSIONS.addAll(TXT_EXTENSIONS);
        ALL_EXTENSIONS.addAll(AUDIO_EXTENSIONS);
        ALL_EXTENSIONS.addAll(LINK_EXTENSIONS);
    }

    /**
     * Mutable and null until assigned, so code that reads them before setFileConstants runs gets
     * null.
     */
    public static String MAIN_PATH;
    public static String FONT_PATH;
    public static String CONTENT_PATH;
    public static String IMAGES_PATH;
    public static String INTERNAL_PATH;
    public static String SETTINGS_PATH;
    public static String DATABASE_FILE;
    public static String DATABASE_FILE_BACKUP;
    public static String LOG_FILE;
    public static String TEMP_PATH;
    public static String SCREENSHOT_FILE;
    public static String CERTIFICATE_FILE;
    public static String ITEM_COUNTER_FILE;
    public static String HARDWARE_DRIVER_FILE;
    public static String PRINTSCREEN_PATH;

    /**
     * Every path is plain string concatenation, so MAIN_PATH and INTERNAL_PATH must end with a
     * separator; for example, a MAIN_PATH of /data/show/ gives /data/show/settings.xml.
     * CONTENT_PATH, INTERNAL_PATH and MAIN_PATH are not assigned here.
     */
    public static void setFileConstants() {
        new StringBuilder().append(MAIN_PATH).append("web/").toString();
        FONT_PATH = MAIN_PATH + "font/";
        IMAGES_PATH = MAIN_PATH + "images/";
        SETTINGS_PATH = MAIN_PATH + "settings.xml";
        DATABASE_FILE = MAIN_PATH + "database.mv.db";
        DATABASE_FILE_BACKUP = MAIN_PATH + "database.backup.sql";
        LOG_FILE = MAIN_PATH + "log.txt";
        TEMP_PATH = MAIN_PATH + "temp/";

        // Built from IMAGES_PATH, so it must come after that assignment; it has no extension.
        SCREENSHOT_FILE = IMAGES_PATH + "screenshot";
        CERTIFICATE_FILE = INTERNAL_PATH + "cert.p12";

        ITEM_COUNTER_FILE = MAIN_PATH + "counter.txt";
        HARDWARE_DRIVER_FILE = MAIN_PATH + "hardware_driver.json";
        // Root screencap output, written as PNG.
        PRINTSCREEN_PATH = TEMP_PATH + "printscreen.png";
    }

}
