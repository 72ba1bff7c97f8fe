package sk.dorvedor.slideshow.exception;

/**
 * An HTTP request got a response with a non-success status code.
 */
public class UnsuccessfulRequestException extends Exception {

    private final int code;

    public UnsuccessfulRequestException(final String message, final int code) {
        super(message);
        this.code = code;
    }

    /**
     * @return HTTP status code of the response
     */
    public int getCode() {
        return code;
    }
}
