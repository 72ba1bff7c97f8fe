package sk.dorvedor.slideshow.item;

/**
 * Thrown when an item can't be shown; the item thread logs it and goes on with the next item.
 */
public class CantShowException extends Exception {

    /**
     * Carries only a message; no cause can be attached.
     */
    public CantShowException(final String message) {
        super(message);
    }
}
