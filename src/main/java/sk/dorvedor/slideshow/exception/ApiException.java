package sk.dorvedor.slideshow.exception;

/**
 * Failure of an API operation; its {@link Type} gives the HTTP status sent to the caller.
 */
public class ApiException extends Exception {

    /**
     * Kind of failure with its HTTP status code.
     */
    public enum Type {
        BAD_REQUEST(400),
        FORBIDDEN(403),
        NOT_FOUND(404),
        INTERNAL_SERVER_ERROR(500);

        private final int code;

        Type(final int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    private final Type type;

    public ApiException(final String message, final Type type) {
        super(message);
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}
