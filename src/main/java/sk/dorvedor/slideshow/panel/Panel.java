package sk.dorvedor.slideshow.panel;

/**
 * Base class of all panels
 */
public abstract class Panel {

    /**
     * Width of the panel in pixels
     */
    protected final int width;
    /**
     * Height of the panel in pixels
     */
    protected final int height;

    /**
     * Size of the panel in pixels, fixed for its lifetime.
     */
    protected Panel(int width, int height) {
        this.width = width;
        this.height = height;
    }

}
