package sk.dorvedor.slideshow.gui.play;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import sk.dorvedor.slideshow.gui.ShowHelper;

/**
 * Web page (URL or local HTML file) shown in the web view, optionally with a script run on it,
 * the domains it may navigate to, a zoom and no progress bar.
 */
@Getter
@Setter
@Accessors(chain = true)
public class UrlToPlay extends ToPlay {

    private String javascriptCode;
    /**
     * Passed to the view as is, null included.
     */
    private List<String> allowedDomains;
    /** Zoom in percent, or null for the default. */
    private Integer zoom;
    /**
     * The progress bar is shown unless it is turned off explicitly.
     */
    private boolean showProgressBar = true;

    @Override
    public void play(final ShowHelper showHelper) {
        // Description and text color are null when there is no item.
        showHelper.showUrl(getContent(), javascriptCode, allowedDomains, zoom, showProgressBar,
                getProperty("descText"), getProperty("textColor"), getPlayId());
    }
}
