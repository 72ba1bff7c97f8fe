package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;

/**
 * PDF file shown page by page, each page for the item length.
 */
public class PdfToPlay extends ToPlay {

    /** Page shown by the next play. */
    private int page;
    /** Page prepared in advance, or -1. */
    private int preparedPage = -1;
    /** Number of pages, known after the first page was shown. */
    private int pageCount;
    /**
     * Set by canGoBackward; the next play then steps back before showing.
     */
    private boolean backward;

    @Override
    public synchronized void prepare(final ShowHelper showHelper) {
        showHelper.preparePdf(getContent(), page, getPlayId());
        preparedPage = page;
    }

    @Override
    public synchronized void play(final ShowHelper showHelper) throws CantShowException {
        if (backward) {
            backward = false;
            // page is one past the page on screen, so going back subtracts 2. Example: page 5 is
            // shown, page is 6, and the next play shows page 4. Never below page 0.
            page = Math.max(0, page - 2);
        }
        if (preparedPage >= 0 && preparedPage != page) {
            // The page prepared in advance is not the one to show
            showHelper.preparePdf(getContent(), page, getPlayId());
        }
        // showPdf returns the page count, which canGoForward compares against.
        pageCount = showHelper.showPdf(getContent(), page, getProperty("descText"), getProperty("textColor"),
                ImageToPlay.getAnimationDuration(this), ImageToPlay.getAnimationDelay(this), ImageToPlay.getAnimations(this),
                getPlayId());
        // Cleared so a later play does not take this page as still prepared.
        preparedPage = -1;
        page++;
    }

    @Override
    public synchronized boolean canGoForward() {
        // Before the first play, pageCount is 0, so this is false.
        return page < pageCount;
    }

    @Override
    public synchronized boolean canGoBackward() {
        // Asked only when going back (or at the last page, when this item is left anyway)
        if (page >= 2) {
            backward = true;
            return true;
        }
        return false;
    }
}
