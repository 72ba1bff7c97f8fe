package sk.dorvedor.slideshow.exception;

/**
 * No web browser is available to open an URL (e.g. for a cloud login).
 */
public class BrowserNotFoundException extends RuntimeException {

    public BrowserNotFoundException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
