package sk.dorvedor.slideshow.enums;

import sk.dorvedor.slideshow.SelectItem;

/**
 * What happens when a USB storage with content is mounted.
 */
public enum UsbMountAction implements SelectItem {
    COPY,
    DELETE_COPY,
    PLAY,
    DO_NOTHING;

    @Override
    public String getDesc() {
        return "usb_mount_action_" + name();
    }
}
