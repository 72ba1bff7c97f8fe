package sk.dorvedor.slideshow.communication;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * Information about a device of the group (this one or a peer), shown on the communication page
 * and the dashboard. Devices sort by name, then by mid.
 */
@Getter
@Setter
@ToString
public class DeviceInfo implements Comparable<DeviceInfo> {

    /**
     * Names compare ignoring case, and devices without a name sort last. Equal names are ordered
     * by mid, where a null mid also sorts last.
     */
    private static final Comparator<DeviceInfo> ORDER = Comparator
            .comparing(DeviceInfo::getDeviceName, Comparator.nullsLast(String.CASE_INSENSITIVE_ORDER))
            .thenComparing(DeviceInfo::getDeviceMid, Comparator.nullsLast(Comparator.naturalOrder()));

    private String deviceMid;
    private String deviceName;
    private String deviceId;
    private String ipAddress;
    private boolean sameLan;
    /**
     * Time of the last response in ms since the epoch, 0 if unknown.
     */
    private long lastContact;
    /**
     * Average round trip in ms, null if not measured yet.
     */
    private Integer roundTrip;
    private String appVersion;
    private int appVersionCode;
    private String webUrl;
    /**
     * The list starts empty and immutable, so readers need no null check. The setter replaces the
     * list; it cannot be added to.
     */
    private List<PanelInfo> currentPanels = Collections.emptyList();

    @Override
    public int compareTo(final DeviceInfo other) {
        // Two devices with the same name and mid compare as 0, although equals is not overridden.
        return ORDER.compare(this, other);
    }

    /**
     * A panel of a device and the sync code of the playlist it plays.
     */
    @Getter
    @ToString
    public static class PanelInfo {
        private final String panelName;
        private final String playlistSyncCode;

        public PanelInfo(final String panelName, final String playlistSyncCode) {
            this.panelName = panelName;
            this.playlistSyncCode = playlistSyncCode;
        }
    }
}
