package sk.dorvedor.slideshow.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import sk.dorvedor.slideshow.FileConstants;

/**
 * Hashes of the elFinder file manager: a hash is the path relative to the content folder ("/" for
 * the folder itself) in URL-safe Base64 ({@link HashBase64}), so "/file_manager#elf_" plus the
 * hash opens that folder.
 */
public class FileHashUtils {

    private FileHashUtils() {
    }

    /**
     * @param path absolute path of a file or folder in the content folder
     * @return hash of its relative path
     */
    public static String makeHash(final String path) {
        // getAbsolutePath resolves no links or "..", so a path spelled differently from this is
        // hashed whole and unchanged.
        String root = new File(FileConstants.CONTENT_PATH).getAbsolutePath();
        String relative = path;
        if (path.equals(root)) {
            relative = "/";
        } else if (path.startsWith(root + "/")) {
            relative = path.substring(root.length() + 1);
        }
        return HashBase64.encodeBase64(relative.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param hash hash from {@link #makeHash(String)}
     * @return relative path, or "/" for the content folder itself
     */
    public static String resolveHashToString(final String hash) {
        return new String(HashBase64.decodeBase64(hash), StandardCharsets.UTF_8);
    }

    /**
     * @param hash hash from {@link #makeHash(String)}
     * @return the file or folder in the content folder; the content folder itself as
     * {@code new File(CONTENT_PATH)}, however its path is spelled
     * @throws SecurityException if the hash points outside the content folder
     */
    public static File resolveHash(final String hash) {
        File root = new File(FileConstants.CONTENT_PATH);
        // On Unix, a leading "/" in the child is joined under root, and "/" alone gives root
        // itself.
        File file = new File(root, resolveHashToString(hash));
        try {
            // Canonical paths resolve ".." and links before the containment check.
            String rootPath = root.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath + File.separator)) {
                throw new SecurityException("Can't break out of content directory: " + file);
            }
            if (filePath.equals(rootPath)) {
                return root;
            }
        } catch (IOException ex) {
            throw new SecurityException("Can't resolve path " + file, ex);
        }
        return file;
    }
}
