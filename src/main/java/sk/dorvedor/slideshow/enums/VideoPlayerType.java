package sk.dorvedor.slideshow.enums;

import sk.dorvedor.slideshow.SelectItem;

/**
 * Video player implementation used by the panels.
 */
public enum VideoPlayerType implements SelectItem {
    EXOPLAYER_TEXTURE_VIEW,
    EXOPLAYER_SURFACE_VIEW,
    DEFAULT_ANDROID;

    @Override
    public String getDesc() {
        return "video_player_type_" + name();
    }
}
