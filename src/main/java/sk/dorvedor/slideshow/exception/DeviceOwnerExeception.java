package sk.dorvedor.slideshow.exception;

/**
 * A device owner (lock task, device admin) operation failed.
 */
public class DeviceOwnerExeception extends Exception {

    public DeviceOwnerExeception(final String message) {
        super(message);
    }

    public DeviceOwnerExeception(final String message, final Throwable cause) {
        super(message, cause);
    }
}
