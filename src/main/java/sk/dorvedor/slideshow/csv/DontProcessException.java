package sk.dorvedor.slideshow.csv;

/**
 * Thrown while reading setup.csv when the folder is not meant for this device, so nothing of it
 * is copied or synchronized.
 */
public class DontProcessException extends Exception {

    /**
     * A checked exception, so every caller has to decide explicitly to skip the folder.
     */
    public DontProcessException(final String message) {
        super(message);
    }
}
