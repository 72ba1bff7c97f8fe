package sk.dorvedor.slideshow.csv;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import lombok.Getter;
import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.config.RestoreService;
import sk.dorvedor.slideshow.enums.ConfigImportType;
import sk.dorvedor.slideshow.http.page.UpdateFormPage;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * Play windows and configuration of a copied or synchronized folder.
 * <p>
 * setup.csv holds one rule per line, fields separated by ';' (or by ',' when a line has no ';'),
 * empty lines and lines starting with '#' are skipped:
 * <ul>
 * <li>{@code KEEP_FILES;true} - the files already in the target folder are kept (USB DELETE_COPY)</li>
 * <li>{@code DEVICES;lobby;entrance} - only devices with one of these names (or device ids)
 * process the folder</li>
 * <li>{@code <path>;<start>;<end>} - play window of a file or folder, path relative to the folder
 * of setup.csv; dates as {@code yyyy-MM-dd} or {@code yyyy-MM-dd HH:mm}, an empty date has no
 * limit, a date-only end lasts to the end of that day</li>
 * </ul>
 * A file name may carry its play window as {@code name[start_end].ext}, {@code name[_end].ext},
 * {@code name[start_].ext} or {@code name[end].ext}, dates as {@code yyyy-MM-dd}.
 * <p>
 * A "configuration.xml" is imported as cloud configuration and an APK newer than the running app
 * is installed after processing; neither is kept in the content folder.
 */
public class FileDataParser {

    private static final Logger LOG = LoggerFactory.getLogger(FileDataParser.class);
    private static final String CONFIGURATION_FILE = "configuration.xml";
    /**
     * Group 1 is an optional first date, group 2 an optional '_', group 3 an optional second date.
     * Because all three are optional, '[]' also matches and is rejected in checkFileNamePattern.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("\\[(\\d{4}-\\d{2}-\\d{2})?(_)?(\\d{4}-\\d{2}-\\d{2})?]");
    /**
     * One fixed temp file: a later valid APK overwrites an earlier one, so only the last one
     * copied is installed.
     */
    private static final File UPDATE_APK = new File(FileConstants.TEMP_PATH, "setup-update.apk");

    private final File baseFolder;
    /**
     * Play windows by lower-case path relative to the folder.
     */
    private final Map<String, FileConfig> fileConfigs = new HashMap<>();
    /**
     * False unless a KEEP_FILES line with value true is read. A later KEEP_FILES line overrides an
     * earlier one.
     */
    @Getter
    private boolean keepFiles;
    /**
     * Set by imported configurations. Both this flag and updateApk are consumed and reset by
     * finalizeProcessing.
     */
    private boolean reloadLayout;
    private boolean updateApk;

    /**
     * @param baseFolder folder the processed files go to
     */
    public FileDataParser(final File baseFolder) {
        this.baseFolder = baseFolder;
    }

    /**
     * Reads the rules of setup.csv.
     *
     * @throws DontProcessException when the folder is meant for other devices
     */
    public void parseCsv(final InputStream stream) throws IOException, DontProcessException {
        // The reader is never closed here. The caller keeps ownership of the stream and closes it.
        final BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null) {
            // Removes a UTF-8 byte order mark, which would otherwise stick to the first key and
            // stop it matching KEEP_FILES or DEVICES.
            line = line.replace("\uFEFF", "").trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // Limit -1 keeps trailing empty fields, so 'a.jpg;;' still has three. A line holding
            // any ';' is split only on ';', so commas stay inside its fields.
            final String[] fields = line.split(line.contains(";") ? ";" : ",", -1);
            final String key = fields[0].trim();
            if ("KEEP_FILES".equalsIgnoreCase(key)) {
                // A missing value, or anything other than 'true' in any case, turns keeping off.
                keepFiles = fields.length > 1 && Boolean.parseBoolean(fields[1].trim());
            } else if ("DEVICES".equalsIgnoreCase(key)) {
                // Throws at once, so lines after a non-matching DEVICES line are not read. With
                // several DEVICES lines, each one must list this device.
                checkDevice(fields);
            } else {
                try {
                    // A missing or empty start or end means no limit on that side. A line with
                    // only a path is a rule without limits.
                    final Date start = fields.length > 1 ? parseDate(fields[1], false) : null;
                    final Date end = fields.length > 2 ? parseDate(fields[2], true) : null;
                    // Keys are normalized, so a later rule for the same path, in any case or slash
                    // style, replaces an earlier one.
                    fileConfigs.put(normalizePath(key), new FileConfig(start, end));
                } catch (ParseException ex) {
                    // A bad date skips only this line. The remaining lines are still read.
                    LOG.warn("Skipping line '{}' of setup.csv for folder '{}': {}", line, baseFolder, ex.getMessage());
                }
            }
        }
        LOG.debug("Read {} file rules from setup.csv for folder '{}', keepFiles={}", fileConfigs.size(), baseFolder, keepFiles);
    }

    private static void checkDevice(final String[] fields) throws DontProcessException {
        // Case-insensitive match against the device name or the device id. A DEVICES line with no
        // entries excludes every device.
        final String name = UserSettings.DEVICE_NAME.getString();
        final String deviceId = ContextHolder.getDeviceId();
        for (int i = 1; i < fields.length; i++) {
            final String device = fields[i].trim();
            if (device.equalsIgnoreCase(name) || device.equalsIgnoreCase(deviceId)) {
                return;
            }
        }
        throw new DontProcessException("device '" + name + "' is not listed in setup.csv");
    }

    private static Date parseDate(final String text, final boolean end) throws ParseException {
        final String value = text.trim();
        if (value.isEmpty()) {
            return null;
        }
        // Longer than the 10 characters of yyyy-MM-dd means a time is included. Both formats parse
        // in the device's default time zone.
        if (value.length() > 10) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(value);
        }
        // Midnight at the start of the day. For an end: midnight + 86,400,000 ms - 1,000 ms gives
        // 23:59:59 of that day.
        final Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(value);
        // A date-only end lasts until the last second of that day
        return end ? new Date(date.getTime() + 24 * 3600 * 1000L - 1000) : date;
    }

    /**
     * Folds case with Locale.ROOT so the result does not depend on the device language. E.g.
     * '\Promo\A.JPG/' and 'promo/a.jpg' give the same key.
     */
    private static String normalizePath(final String path) {
        String ret = path.trim().replace('\\', '/').toLowerCase(Locale.ROOT);
        while (ret.startsWith("/")) {
            ret = ret.substring(1);
        }
        while (ret.endsWith("/")) {
            ret = ret.substring(0, ret.length() - 1);
        }
        return ret;
    }

    /**
     * Gets the play window of a file or folder from setup.csv; a rule for a folder covers
     * everything in it.
     *
     * @param relativePath path relative to the folder, e.g. "a/b.jpg"
     * @return the play window, null when no rule matches
     */
    public FileConfig getFileDates(final String relativePath) {
        // Walks up one folder at a time, so an exact file rule wins, then the nearest folder. E.g.
        // 'a/b/c.jpg' tries 'a/b/c.jpg', then 'a/b', then 'a'.
        String path = normalizePath(relativePath);
        while (true) {
            final FileConfig config = fileConfigs.get(path);
            if (config != null || path.lastIndexOf('/') < 0) {
                return config;
            }
            path = path.substring(0, path.lastIndexOf('/'));
        }
    }

    /**
     * Gets the play window written in a file name.
     *
     * @return the play window, null when the name has none
     */
    public static FileConfig checkFileNamePattern(final String fileName) {
        final Matcher matcher = NAME_PATTERN.matcher(fileName);
        // '[]' and '[_]' match but carry no date, so they give no window. Only the first bracket
        // group in the name is used.
        if (!matcher.find() || matcher.group(1) == null && matcher.group(3) == null) {
            return null;
        }
        try {
            // Without '_' the only date is the end
            if (matcher.group(2) == null) {
                return new FileConfig(null, parseDate(matcher.group(1), true));
            }
            // With '_', a date before it is the start and a date after it the end. Either one may
            // be missing.
            return new FileConfig(matcher.group(1) != null ? parseDate(matcher.group(1), false) : null,
                    matcher.group(3) != null ? parseDate(matcher.group(3), true) : null);
        } catch (ParseException ex) {
            // One invalid date drops the whole window, not just that side.
            LOG.warn("Invalid date in file name '{}': {}", fileName, ex.getMessage());
            return null;
        }
    }

    /**
     * @return true for files that configure the device instead of being played
     */
    public boolean isConfigFile(final String relativePath) {
        // Only the file name counts, so a configuration.xml in any subfolder is also treated as
        // configuration.
        final String name = new File(relativePath).getName();
        return CONFIGURATION_FILE.equalsIgnoreCase(name)
                || FileConstants.APK_EXTENSIONS.contains(FileUtils2.getExtension(name));
    }

    /**
     * Takes over a configuration file; the given file itself is left untouched.
     *
     * @param relativePath path relative to the folder
     * @param file         the file with the content
     * @return true when the file was a configuration file and must not be kept
     */
    public boolean checkConfig(final String relativePath, final File file) {
        if (!isConfigFile(relativePath)) {
            return false;
        }
        try {
            if (CONFIGURATION_FILE.equalsIgnoreCase(new File(relativePath).getName())) {
                LOG.info("Importing configuration '{}' of folder '{}'", relativePath, baseFolder);
                // '|=' keeps a reload requested by an earlier configuration.xml, even when a later
                // import returns false.
                reloadLayout |= RestoreService.importFromXml(file, ConfigImportType.CLOUD);
            } else if (UpdateFormPage.checkApkFile(file)) {
                FileUtils.copyFile(file, UPDATE_APK);
                updateApk = true;
            }
        } catch (Exception ex) {
            // Failures are only logged. The file is still reported as configuration, so it is not
            // kept in the content folder.
            LOG.error("Can't process configuration file '{}'", relativePath, ex);
        }
        return true;
    }

    /**
     * Applies what the configuration files asked for, once all files are processed.
     */
    public void finalizeProcessing() {
        // Meant to run once per folder after all files. Flags are reset, so a second call does
        // nothing until new configuration files set them again.
        if (reloadLayout) {
            CurrentScreenLayoutResolver.forceReloadScheduledLayout();
            reloadLayout = false;
        }
        if (updateApk) {
            // Cleared before installing, so a failed install is not retried by the next call.
            updateApk = false;
            try {
                LOG.info("Installing APK update from folder '{}': {}", baseFolder, UpdateFormPage.updateApk(UPDATE_APK));
            } catch (IOException ex) {
                LOG.error("Can't install APK update", ex);
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so the calling thread still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Start and end of playing a file.
     */
    @Getter
    public static class FileDates {

        /**
         * The file is not played before this time; null means no limit.
         */
        private final Date playStart;
        /**
         * The file is not played (and is deleted) after this time; null means never.
         */
        private final Date playEnd;

        public FileDates(final Date playStart, final Date playEnd) {
            this.playStart = playStart;
            this.playEnd = playEnd;
        }
    }
}
