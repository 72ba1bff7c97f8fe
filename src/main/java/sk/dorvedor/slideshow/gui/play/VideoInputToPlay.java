package sk.dorvedor.slideshow.gui.play;

import sk.dorvedor.slideshow.gui.ShowHelper;

/**
 * Live video input (HDMI in or camera) given by the item's videoInput, rotated and mirrored as
 * the item says.
 */
public class VideoInputToPlay extends ToPlay {

    @Override
    public void play(final ShowHelper showHelper) {
        final String rotation = getProperty("rotation");
        // A missing or empty rotation means 0, and a rotation that is not a number throws
        // NumberFormatException. mirror is true only for "true" in any case; null gives false.
        showHelper.showVideoInput(getProperty("videoInput"), getMusicType(),
                rotation == null || rotation.isEmpty() ? 0 : Integer.parseInt(rotation),
                Boolean.parseBoolean(getProperty("mirror")), getProperty("descText"), getProperty("textColor"),
                getPlayId());
    }
}
