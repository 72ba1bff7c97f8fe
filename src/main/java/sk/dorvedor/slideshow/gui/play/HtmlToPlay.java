package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;

/**
 * HTML content (e.g. a converted spreadsheet) shown in the web view.
 */
public class HtmlToPlay extends ToPlay {

    @Override
    public void play(final ShowHelper showHelper) {
        // Caption and text colour come from the item's properties and may be null.
        showHelper.showHtml(getContent(), getProperty("descText"), getProperty("textColor"), false, getPlayId());
    }
}
