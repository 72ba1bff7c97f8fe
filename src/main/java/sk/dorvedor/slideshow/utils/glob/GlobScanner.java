package sk.dorvedor.slideshow.utils.glob;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Finds the files and directories under a root directory whose relative paths match glob
 * patterns. Paths use '/' as separator. In a pattern, '*' matches any characters within one path
 * part, '?' one character, and a part "**" any number of directories. Matching ignores case.
 */
public class GlobScanner {

    private final File rootDir;
    private final List<String> matches = new ArrayList<>();

    /**
     * Scans the directory at once.
     *
     * @param rootDir directory to scan
     * @param includes patterns a path must match (any of them)
     * @param excludes patterns a path must not match (none of them)
     */
    public GlobScanner(final File rootDir, final List<String> includes, final List<String> excludes) {
        this.rootDir = rootDir;
        List<Pattern> includePatterns = new ArrayList<>();
        // Directory depth needed by the includes; a "**" part means no limit.
        int depth = 0;
        for (String include : includes) {
            String glob = normalize(include);
            includePatterns.add(toRegex(glob));
            depth = glob.contains("**") ? Integer.MAX_VALUE : Math.max(depth, glob.split("/").length);
        }
        List<Pattern> excludePatterns = new ArrayList<>();
        for (String exclude : excludes) {
            excludePatterns.add(toRegex(normalize(exclude)));
        }
        // Scanning runs in the constructor, so matches() is complete as soon as the object exists.
        scan(rootDir, "", depth, includePatterns, excludePatterns);
    }

    public File rootDir() {
        return rootDir;
    }

    /**
     * @return paths relative to the root directory, joined with '/'
     */
    public List<String> matches() {
        return matches;
    }

    /**
     * Every entry is tested, directories included. A directory is entered even when it is excluded
     * or doesn't match, so paths below it are tested on their own.
     */
    private void scan(final File dir, final String prefix, final int depth, final List<Pattern> includes,
                      final List<Pattern> excludes) {
        String[] names = dir.list();
        // list() gives null when the directory can't be read. A depth of 0 means the includes
        // can't reach this level.
        if (names == null || depth <= 0) {
            return;
        }
        for (String name : names) {
            String path = prefix + name;
            if (matchesAny(includes, path) && !matchesAny(excludes, path)) {
                matches.add(path);
            }
            File file = new File(dir, name);
            if (file.isDirectory()) {
                // Integer.MAX_VALUE is kept as it is, so a "**" pattern never runs out of depth.
                scan(file, path + "/", depth == Integer.MAX_VALUE ? depth : depth - 1, includes, excludes);
            }
        }
    }

    /**
     * An empty list matches nothing, so empty excludes exclude nothing.
     */
    private static boolean matchesAny(final List<Pattern> patterns, final String path) {
        for (Pattern pattern : patterns) {
            if (pattern.matcher(path).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses '/' as separator and drops a leading "./" or '/', as paths are relative to the root.
     */
    private static String normalize(final String glob) {
        String result = glob.replace('\\', '/');
        // Loops so that repeated prefixes such as "././a" or "//a" are all dropped.
        while (result.startsWith("./") || result.startsWith("/")) {
            result = result.substring(result.startsWith("/") ? 1 : 2);
        }
        return result;
    }

    private static Pattern toRegex(final String glob) {
        StringBuilder regex = new StringBuilder();
        // The -1 keeps trailing empty parts, so "a/" still ends with '/'.
        String[] parts = glob.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            boolean last = i == parts.length - 1;
            if (parts[i].equals("**")) {
                // "a/**" matches everything below "a"; "**/b" matches "b" at any depth.
                regex.append(last ? ".*" : "(?:[^/]*/)*");
                continue;
            }
            for (char c : parts[i].toCharArray()) {
                if (c == '*') {
                    regex.append("[^/]*");
                } else if (c == '?') {
                    regex.append("[^/]");
                } else {
                    // Each literal character is quoted, so '.', '(' or '+' in a name match only
                    // themselves.
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            if (!last) {
                regex.append('/');
            }
        }
        // UNICODE_CASE extends case folding beyond ASCII letters.
        return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    }
}
