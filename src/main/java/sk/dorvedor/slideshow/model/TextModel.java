package sk.dorvedor.slideshow.model;

import lombok.Getter;
import lombok.Setter;

/**
 * Text to be shown in a panel with its formatting: number of lines to fit, scrolling, color and
 * font. A null font size means the size is computed from the panel.
 */
@Getter
public class TextModel {

    private final CharSequence text;
    private final int lines;
    private final boolean horizontalScroll;
    private final int scrollSpeed;
    private final int textColor;
    private final String fontFamily;
    private final Integer fontSize;
    @Setter
    private boolean toRight;
    @Setter
    private boolean verticalScroll;

    /**
     * toRight and verticalScroll start false and are the only fields that can change after
     * construction, through their setters.
     */
    public TextModel(CharSequence text, int lines, boolean horizontalScroll, int scrollSpeed, int textColor,
            String fontFamily, Integer fontSize) {
        this.text = text;
        this.lines = lines;
        this.horizontalScroll = horizontalScroll;
        this.scrollSpeed = scrollSpeed;
        this.textColor = textColor;
        this.fontFamily = fontFamily;
        this.fontSize = fontSize;
    }
}
