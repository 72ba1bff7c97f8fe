package sk.dorvedor.slideshow.http;

/**
 * Cookie sent to the browser with a Set-Cookie header (the web interface session).
 */
public class HttpCookie {

    private final String name;
    private final String value;
    /**
     * Lifetime in seconds; 0 tells the browser to delete the cookie.
     */
    private final int maxAge;

    public HttpCookie(final String name, final String value, final int maxAge) {
        this.name = name;
        this.value = value;
        this.maxAge = maxAge;
    }

    /**
     * @return value of the Set-Cookie header
     */
    public String getHeaderValue() {
        // Path=/ sends the cookie with every request to the server. HttpOnly keeps it from
        // scripts, and SameSite=Lax keeps it off cross-site subrequests. Name and value are
        // written unencoded, so they must not contain ';', ',' or spaces.
        return name + "=" + value + "; Max-Age=" + maxAge + "; Path=/; HttpOnly; SameSite=Lax";
    }
}
