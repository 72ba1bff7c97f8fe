package sk.dorvedor.slideshow.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

import sk.dorvedor.slideshow.ContextHolder;

/**
 * File name and file content helpers.
 */
public class FileUtils2 {

    private FileUtils2() {
    }

    /**
     * @param fileName file name or path
     * @return lower-case extension without the dot, or "" when the name has none
     */
    public static String getExtension(final String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A dot in a directory part does not count. "dir.v2/file" gives "", "a.tar.gz" gives "gz",
        // ".hidden" gives "hidden" and "name." gives "".
        if (dot < 0 || dot < fileName.lastIndexOf('/')) {
            return "";
        }
        return fileName.substring(dot + 1).toLowerCase(Locale.US);
    }

    /**
     * Throws when the file does not resolve (after "..", links and the like) to a path inside the
     * directory.
     *
     * @param file file to check
     * @param directory directory the file must be in
     * @throws IOException if a canonical path can't be resolved
     * @throws SecurityException if the file is outside the directory
     */
    public static void checkFileInDirectory(final File file, final File directory) throws IOException {
        String base = directory.getCanonicalPath();
        // The separator stops "/data/content2" from passing as inside "/data/content". The
        // directory itself also fails, since only entries inside it pass.
        if (!file.getCanonicalPath().startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new SecurityException("File '" + file + "' is outside directory '" + directory + "'");
        }
    }

    /**
     * Makes a name usable as one file name: characters that are not allowed in file names on
     * common file systems (path separators included) become '_'.
     *
     * @param fileName file name, may be null
     * @return the safe name, or null for null
     */
    public static String encodeFileName(final String fileName) {
        // Trimming happens after replacement. An empty name stays empty.
        return fileName == null ? null : fileName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    }

    /**
     * Makes a plain ASCII file name: accents are dropped and every character other than a letter,
     * digit, '.', '-' or '_' becomes '_'. For example "Písmo Č 1.ttf" gives "Pismo_C_1.ttf".
     */
    public static String makeUniformString(final String text) {
        // NFD splits letters from their combining marks, which are then removed. Letters with no
        // decomposition, such as 'ß', become '_' below.
        String withoutAccents = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return withoutAccents.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * @return the Android ID of the device in upper case, letters and digits only
     */
    public static String getProcessedDeviceId() {
        String id = ContextHolder.getDeviceId();
        // A missing ID gives "".
        return id == null ? "" : id.toUpperCase(Locale.US).replaceAll("[^A-Z0-9]", "");
    }

    /**
     * Lists the directory tree below a folder, for choosing a target folder.
     *
     * @param path root folder
     * @return "/" for the root, then every subdirectory as "/a", "/a/b", ... in sorted order
     */
    public static List<String> listDirectoriesNested(final String path) {
        List<String> result = new ArrayList<>();
        addDirectories(new File(path), "", result);
        // Whole strings are sorted, so a child need not follow its parent. '-' sorts before '/',
        // so "/a-b" comes before "/a/b".
        Collections.sort(result);
        // Added after sorting so the root always comes first.
        result.add(0, "/");
        return result;
    }

    private static void addDirectories(final File dir, final String prefix, final List<String> result) {
        // listFiles gives null for an unreadable folder, which then adds nothing.
        File[] children = dir.listFiles(File::isDirectory);
        if (children != null) {
            for (File child : children) {
                String name = prefix + "/" + child.getName();
                result.add(name);
                addDirectories(child, name, result);
            }
        }
    }

    /**
     * Reads a whole UTF-8 text file.
     */
    public static String loadFileToString(final String path) throws IOException {
        return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
    }

    /**
     * Reads a UTF-8 text file, at most maxLength characters; the rest is not read.
     */
    public static String loadFileToString(final String path, final int maxLength) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            // The whole buffer is allocated up front; maxLength must not be negative, and 0 gives
            // "".
            char[] buffer = new char[maxLength];
            int length = 0;
            int read;
            // read may return fewer characters than asked, so this loops until the buffer is full
            // or the file ends.
            while (length < maxLength && (read = reader.read(buffer, length, maxLength - length)) > 0) {
                length += read;
            }
            return new String(buffer, 0, length);
        }
    }

    /**
     * Writes text to a file as UTF-8, replacing its content.
     */
    public static void writeStringToFile(final File file, final String content) throws IOException {
        FileUtils.writeStringToFile(file, content, StandardCharsets.UTF_8);
    }
}
