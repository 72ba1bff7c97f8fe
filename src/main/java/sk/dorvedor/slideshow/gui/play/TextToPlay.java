package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.model.TextModel;
import sk.dorvedor.slideshow.utils.ColorUtils;

/**
 * Static text (a text item or a text file) in the item's color, font and font size; without a
 * font size the text is fitted to the panel.
 */
public class TextToPlay extends ToPlay {

    @Override
    public void play(final ShowHelper showHelper) {
        final String fontSize = getProperty("fontSize");
        // The limit -1 keeps trailing empty lines in the count, so "a\n" counts 2 lines. A
        // fontSize that is not a number throws NumberFormatException.
        showHelper.showTextView(new TextModel(getContent(), getContent().split("\n", -1).length, false, 0,
                ColorUtils.parseColorRGBA(getProperty("textColor")), getProperty("fontFamily"),
                fontSize == null || fontSize.isEmpty() ? null : Integer.valueOf(fontSize)), getPlayId());
    }
}
