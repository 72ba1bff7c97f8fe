/*
 * Keeps cookies in memory, grouped by the host of the URL that set them. Saving a cookie replaces
 * any stored one with the same identity. Loading first drops expired cookies for the request host,
 * then returns only those whose own rules match the URL.
 */
package sk.dorvedor.slideshow.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * Simple cookie jar.
 *
 */
class SimpleCookieJar implements CookieJar {

    private final HashMap<String, Set<CookieWrapper>> cookieStore = new HashMap<>();

    /**
     * Two wrappers are equal when name, domain, path, secure and hostOnly match. Value and expiry
     * are ignored, so a resent cookie is treated as the same entry.
     */
    private class CookieWrapper {

        private final Cookie cookie;

        public CookieWrapper(Cookie cookie) {
            this.cookie = cookie;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            CookieWrapper that = (CookieWrapper) o;
            return that.cookie.name().equals(this.cookie.name())
                    && that.cookie.domain().equals(this.cookie.domain())
                    && that.cookie.path().equals(this.cookie.path())
                    && that.cookie.secure() == this.cookie.secure()
                    && that.cookie.hostOnly() == this.cookie.hostOnly();
        }

        public Cookie getCookie() {
            return cookie;
        }

        /**
         * Hashes only name and domain, a subset of the fields used by equals, so equal wrappers
         * always hash alike. Cookies that differ only in path land in the same bucket.
         */
        @Override
        public int hashCode() {
            int result = 17;
            result = 31 * result + cookie.name().hashCode();
            result = 31 * result + cookie.domain().hashCode();
            return result;
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        Set<CookieWrapper> currentCookies = cookieStore.get(url.host());
        if (currentCookies == null) {
            return Collections.emptyList();
        }
        //Remove expired cookies
        currentCookies.removeIf(cookie -> cookie.getCookie().expiresAt() < System.currentTimeMillis());
        // Drops the host entry once pruning leaves nothing, so emptied hosts do not stay in the
        // map. The loop below then returns an empty list.
        if (currentCookies.isEmpty()) {
            cookieStore.remove(url.host());
        }
        List<Cookie> cookies = new ArrayList<>(currentCookies.size());
        for (CookieWrapper cookie : currentCookies) {
            // Cookie.matches checks the cookie's domain, path and secure rules against the full
            // URL, so a cookie stored under this host can still be withheld.
            if (cookie.getCookie().matches(url)) {
                cookies.add(cookie.getCookie());
            }
        }
        return cookies;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        Set<CookieWrapper> currentCookies = cookieStore.get(url.host());
        if (currentCookies == null) {
            currentCookies = new HashSet<>();
            cookieStore.put(url.host(), currentCookies);
        }
        for (Cookie newCookie : cookies) {
            // HashSet.add keeps the existing element when an equal one is present, so the old
            // one is removed first and an updated value replaces it.
            CookieWrapper wrapper = new CookieWrapper(newCookie);
            currentCookies.remove(wrapper);
            currentCookies.add(wrapper);
        }
    }
}
