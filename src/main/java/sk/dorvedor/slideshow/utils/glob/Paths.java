package sk.dorvedor.slideshow.utils.glob;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Basic class for creating path lists matching file globs.
 */
public class Paths implements Iterable<String> {

    /**
     * A set, so the same dir and name is stored once. Iteration order is not sorted.
     */
    private final Set<Path> paths = new HashSet<>(32);

    private void glob(final File dir, final String... patterns) {
        // A missing directory leaves the set empty instead of failing.
        if (!dir.exists()) {
            return;
        }

        final List<String> validPatterns = new ArrayList<>();
        final List<String> notPatterns = new ArrayList<>();
        if (patterns != null) {
            for (String pattern : patterns) {
                if (pattern.length() > 0) {
                    // The leading '!' is removed and the rest becomes an exclusion pattern.
                    if (pattern.charAt(0) == '!') {
                        notPatterns.add(pattern.substring(1));
                    } else {
                        validPatterns.add(pattern);
                    }
                } else {
                    throw new IllegalArgumentException("Pattern may not be empty.");
                }
            }
        }

        // When only exclusions are given, everything is matched first and then the exclusions are
        // removed.
        if (validPatterns.isEmpty()) {
            validPatterns.add("**");
        }

        GlobScanner scanner = new GlobScanner(dir, validPatterns, notPatterns);
        
        // Backslashes become '/' and a trailing '/' is added, so base plus relative name forms a
        // path.
        String base = scanner.rootDir().getPath().replace('\\', '/');
        if (!base.endsWith("/")) {
            base += '/';
        }

        for (String p : scanner.matches()) {
            paths.add(new Path(base, p));
        }
    }

    /**
     * Constructor.
     * @param dir The directory to scan.
     * @param patterns 0 or more file name patterns.
     * If this parameter is omited, the pattern "**" is used.
     * <br>
     * Patterns preceded with an exclamation mark exclude matching paths.
     * An empty pattern is not allowed.
     */
    public Paths(final File dir, final String... patterns) {
        glob(dir, patterns);
    }
    
    /**
     * Retains all entries for existing files only.
     * @return This object.
     */
    public Paths filesOnly() {
        for (Iterator<Path> iter = paths.iterator(); iter.hasNext();) {
            Path p = iter.next();
            // isFile is false for directories and for entries that no longer exist.
            if (!p.file().isFile()) {
                iter.remove();
            }
        }
        return this;
    }

    /**
     * Returns all paths as <code>File</code> objects.
     * @return all paths as <code>File</code> objects.
     */
    public List<File> getFiles() {
        List<File> list = new ArrayList<>(paths.size());
        for (Path p : paths) {
            list.add(p.file());
        }
        return list;
    }
    
    /**
     * Returns all paths as <code>String</code> objects.
     * @return all paths as <code>String</code> objects.
     */
    public List<String> getPaths() {
        List<String> list = new ArrayList<>(paths.size());
        // File normalizes the separator, so on Windows these strings use backslashes, unlike the
        // '/'-joined strings from the iterator.
        for (File f : getFiles()) {
            list.add(f.getPath());
        }
        return list;
    }
    
    /**
     * Returns all path names without the root part.
     * @param exceptTypes Set of lower-case names one does not want to appear in results. May be <code>null</code>.
     * @return A list with paths relative to the root.
     */
    public List<String> getRelativePaths(final Set<String> exceptTypes) {
        List<String> list = new ArrayList<>(paths.size());
        for (Path p : paths) {
            // Excluded name?
            if ((exceptTypes != null) && exceptTypes.contains(p.name.toLowerCase(Locale.US))) {
                continue;
            }
            
            list.add(p.name);
        }
        return list;
    }

    @Override
    public Iterator<String> iterator() {
        return new PathIterator(this);
    }
    
    @Override
    public String toString() {
        return toString(", ");
    }
    
    public String toString(final String separator) {
        StringBuilder sb = new StringBuilder(256);
        
        for (String path : getPaths()) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(path);
        }
        
        return sb.toString();
    }
    
    //----- Nested class PathIterator -         ----------------------------------------------
    
    private static class PathIterator implements Iterator<String> {

        private Iterator<Path> iter;
        
        PathIterator(final Paths pt) {
            iter = pt.paths.iterator();
        }
        
        @Override
        public boolean hasNext() {
            return iter.hasNext();
        }

        @Override
        public String next() {
            // Gives dir plus name joined with '/'.
            return iter.next().absolute();
        }

        @Override
        public void remove() {
            // Removes the entry from the underlying set.
            iter.remove();
        }
    }
    
    //----- Nested class Path -         ---------------------------------------------------------- 
    
    private static final class Path {
        public final String dir;
        public final String name;
        
        public Path(final String dir, final String child) {
            // Ensure the dir string ends with a '/' slash for consistency,
            // also in the 'equals' and 'hashCode' methods.
            this.dir = (dir.length() > 0 && !dir.endsWith("/"))  ? dir + "/" : dir;
            this.name = child;
        }
        
        public String absolute() {
            return dir + name;
        }
        
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            
            Path other = (Path) obj;
            if (dir == null) {
                if (other.dir != null) {
                    return false;
                }
            } else if (!dir.equals(other.dir)) {
                return false;
            }
            if (name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!name.equals(other.name)) {
                return false;
            }
                                    
            return true;
        }
        
        public File file() {
            return new File(dir, name);
        }

        @Override
        public int hashCode() {
            // Uses the same two fields as equals, so equal paths hash alike.
            final int prime = 31;
            int result = 1;
            result = prime * result + ((dir == null) ? 0 : dir.hashCode());
            result = prime * result + ((name == null) ? 0 : name.hashCode());
            return result;
        }
    }
}
