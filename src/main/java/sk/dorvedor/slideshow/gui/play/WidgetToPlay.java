package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;

/**
 * Android app widget; the content is its app widget id.
 */
public class WidgetToPlay extends ToPlay {

    @Override
    public void play(final ShowHelper showHelper) throws CantShowException {
        // A missing id is reported as an item that can't be shown.
        if (getContent() == null) {
            throw new CantShowException("Widget item has no appWidgetId");
        }
        // Content that is not a number throws NumberFormatException instead.
        showHelper.showWidget(Integer.parseInt(getContent()));
    }
}
