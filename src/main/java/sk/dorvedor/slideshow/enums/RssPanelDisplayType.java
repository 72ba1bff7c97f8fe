package sk.dorvedor.slideshow.enums;

/**
 * How an RSS panel shows its messages.
 */
public enum RssPanelDisplayType {
    LINES,
    SINGLE_LINE,
    MARQUEE,
    MARQUEE_TO_RIGHT,
    VERTICAL_SCROLL
}
