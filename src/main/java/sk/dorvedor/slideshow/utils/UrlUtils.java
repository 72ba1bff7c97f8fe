package sk.dorvedor.slideshow.utils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Checks addresses that the app can download or stream from directly. Cloud addresses
 * (dropbox://, gdrive://, sftp://, webdav://) are not valid here; the grabbers handle them.
 */
public class UrlUtils {

    private static final Set<String> SCHEMES = new HashSet<>(Arrays.asList("http", "https", "ftp", "rtsp", "udp"));

    private UrlUtils() {
    }

    /**
     * @param url address to check
     * @return true for an absolute http, https, ftp, rtsp or udp address with a host
     */
    public static boolean isValid(final String url) {
        if (url == null) {
            return false;
        }
        try {
            URI uri = new URI(url.trim());
            // An authority needs "//", so "http:/path" or "http:x" has none and fails.
            return uri.getScheme() != null && SCHEMES.contains(uri.getScheme().toLowerCase(Locale.US))
                    && uri.getRawAuthority() != null;
        } catch (URISyntaxException ex) {
            return false;
        }
    }
}
