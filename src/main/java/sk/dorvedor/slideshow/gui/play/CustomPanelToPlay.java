package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;
import sk.dorvedor.slideshow.item.CantShowException;

/**
 * Panel drawn from the item's settings: date and time, weather, RSS or name day.
 */
public class CustomPanelToPlay extends ToPlay {

    @Override
    public void prepare(final ShowHelper showHelper) {
        showHelper.prepareCustomPanel(getItem(), getPlayId());
    }

    @Override
    public void play(final ShowHelper showHelper) throws CantShowException {
        if (!showHelper.showCustomPanel(getItem(), getPlayId())) {
            // showCustomPanel returns false while the panel has no size, and the exception reports
            // the item as not shown.
            throw new CantShowException("Panel has no size yet");
        }
    }
}
