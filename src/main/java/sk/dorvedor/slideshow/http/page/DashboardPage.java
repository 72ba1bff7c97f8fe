/*
 * Builds the model for the "pages/dashboard" template by gathering the current state from many
 * services: volume, numbered playlists, screen layout, item threads, sync-code groups, MQTT state,
 * face detection statistics, the nearby device count and one line about storage. The static
 * newInstall and updatedVersion flags are shared by every instance. They are turned on by
 * setNewInstall and setUpdatedVersion and turned off only by clearWelcomeMessage, so their value
 * carries across requests. Sync codes are grouped by getSyncCodesMap, which uses putSyncCodeToMap.
 * The storage line comes from one of three exclusive branches: a mounted USB drive, a non-default
 * content path, or an unused storage.
 */
package sk.dorvedor.slideshow.http.page;

import android.os.StatFs;

import fi.iki.elonen.NanoHTTPD;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.MountListener;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.VolumeManager;
import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.communication.DeviceInfo;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.enums.UsbMountAction;
import sk.dorvedor.slideshow.face.FaceDetectionService;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.layout.CurrentScreenLayoutResolver;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.mqtt.MqttService;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.MountedStorageUtils;
import sk.dorvedor.slideshow.utils.StorageInfo;

public class DashboardPage extends AbstractTemplatePage {

    private final AccessUser user;

    /**
     * Both flags are static, so a flag set once shows on every dashboard rendered afterwards until
     * clearWelcomeMessage resets it.
     */
    private static boolean newInstall = false;
    private static boolean updatedVersion = false;

    public DashboardPage(NanoHTTPD.Method method, Map<String, String> params, AccessUser user) {
        super(method, params);
        this.user = user;
    }

    @Override
    protected String getTemplateName() {
        return "pages/dashboard";
    }

    @Override
    protected void process() {
        model.put("user", user);
        model.put("maxVolume", VolumeManager.getMaxVolume());
        model.put("curVolume", VolumeManager.getCurrentVolume());
        // A failed playlist query is only logged. The "numberedPlaylists" key is then absent from
        // the model, and the rest of the page is still built.
        try {
            model.put("numberedPlaylists", PlaylistDao.getInstance().getAllWithNumber());
        } catch (Exception e) {
            LOG.error("Can't get playlists from DB", e);
        }
        model.put("screenLayoutCurrent", CurrentScreenLayoutResolver.getCurrentLayout());
        model.put("screenLayoutIsSet", CurrentScreenLayoutResolver.isSetScreenLayout());
        List<Couple<PanelItem, ItemThread>> itemThreads = PlatformDependentFactory.getAllItemThreads();
        model.put("itemThreads", itemThreads);
        model.put("syncCodes", getSyncCodesMap());
        
        String mqttServer = UserSettings.MQTT_SERVER_ADDRESS.getString();
        // The MQTT state is shown only when a server address is configured. The state is
        // lower-cased with Locale.US so the result does not depend on the device locale, then
        // underscores become " - " and the first letter is capitalised, e.g. "CONNECTION_LOST"
        // becomes "Connection - lost".
        if (!StringUtils.isEmpty(mqttServer)) {
            // Add MQTT status
            model.put("mqttState", StringUtils.capitalize(MqttService.getState().toLowerCase(Locale.US).replace("_", " - ")));
        }

        model.put("newInstall", newInstall);
        model.put("updatedVersion", updatedVersion);
        model.put("branding", false);

        model.put("faceDetection", FaceDetectionService.getStatistics());

        String communicationServerCode = UserSettings.COMMUNICATION_SERVER_CODE.getString();
        // The value is null rather than 0 when no communication server code is set, so the
        // template can tell "not configured" apart from "no devices found".
        model.put("nearbyDevices", communicationServerCode != null && !communicationServerCode.isEmpty()
                ? CommunicationService.countDevices()
                : null);

        // A mounted USB drive takes precedence. Otherwise, if the content path differs from the
        // default MAIN_PATH + "slideshow/", free and total space of that path are shown. Otherwise
        // the first unknown storage is reported as unused.
        if (MountListener.isMounted()) {
            // The localized format receives the file count of the mounted folder and the localized
            // description of the configured USB mount action.
            model.put("externalStorageInfo", String.format(
                    Localization.getString("usb_flash_drive_with_files"),
                    MountListener.getMountedFolderFiles(),
                    Localization.getString(UserSettings.USB_MOUNT_ACTION.getEnum(UsbMountAction.class).getDesc())));
        } else if (!FileConstants.CONTENT_PATH.equals(FileConstants.MAIN_PATH + "slideshow/")) {
            StatFs stat = null;
            try {
                // StatFs throws IllegalArgumentException for a path it cannot query. stat then
                // stays null and the defaults below are used.
                stat = new StatFs(FileConstants.CONTENT_PATH);
            } catch (IllegalArgumentException e) {
                LOG.error("Can't get statistics from {}", FileConstants.CONTENT_PATH, e);
            }
            // When stat is null, freeMb stays 0 and totalMb stays 1, so the percentage division
            // below gives 0 instead of dividing by zero.
            int freeMb = 0;
            if (stat != null) {
                long availableBlocks = stat.getAvailableBlocksLong();
                // The multiplication is done in long before dividing and casting to int, e.g. a
                // block size of 4096 and 262144 available blocks give 1073741824 bytes, which is
                // 1024 MB.
                freeMb = (int) (stat.getBlockSizeLong() * availableBlocks / 1024 / 1024);
            }
            int totalMb = 1;
            if (stat != null) {
                long blockCount = stat.getBlockCountLong();
                totalMb = (int) (stat.getBlockSizeLong() * blockCount / 1024 / 1024);
            }

            // Integer percentage of free space, e.g. 1024 MB free of 4096 MB gives 1024 * 100 /
            // 4096 = 25.
            String freeStorageColor = MountedStorageUtils.getFreeStorageColor(freeMb * 100 / totalMb);
            model.put("externalStorageInfo", Localization.getString("external_storage_with_path") + ": <i>" + FileConstants.CONTENT_PATH + "</i>"
                    + " <span style='color:" + freeStorageColor + "'>(" + freeMb + " MB / " + totalMb + " MB)</span>");
        } else {
            // Only the first storage in the list is shown. If the list is empty,
            // "externalStorageInfo" stays unset.
            List<StorageInfo> unknownStorages = MountedStorageUtils.getStorageList();
            if (!unknownStorages.isEmpty()) {
                model.put("externalStorageInfo", Localization.getString("external_storage_unused") + ": " + unknownStorages.get(0));
            }
        }
    }

    /**
     * Resets both welcome flags, so the next dashboard renders without the new-install or
     * updated-version notice.
     */
    public static void clearWelcomeMessage() {
        newInstall = false;
        updatedVersion = false;
    }

    /**
     * Creates back map of sync codes as keys and list of devices using them as
     * values.
     *
     * @return map
     */
    private Map<String, List<String>> getSyncCodesMap() {
        // Keys are sync codes. Values are panel names in the order they are met, so several panels
        // sharing one code end up in the same list.
        Map<String, List<String>> syncCodesMap = new HashMap<>();

        // With the communication service running, the names come from every device offered for
        // sync, as "device - panel". Otherwise only the local item threads are used.
        if (CommunicationService.isRunning()) {
            // Communication master used
            for (DeviceInfo deviceInfo : CommunicationService.getDevicesForSync()) {
                for (DeviceInfo.PanelInfo panelInfo : deviceInfo.getCurrentPanels()) {
                    putSyncCodeToMap(syncCodesMap, panelInfo.getPlaylistSyncCode(),
                            deviceInfo.getDeviceName() + " - " + panelInfo.getPanelName());
                }
            }
        } else {
            // No communication
            for (Couple<PanelItem, ItemThread> itemThread : PlatformDependentFactory.getAllItemThreads()) {
                // A thread whose PanelItem is null is labelled with the localized
                // "background_audio" text.
                putSyncCodeToMap(syncCodesMap, itemThread.getSecond().getPlaylistSyncCode(),
                        itemThread.getFirst() != null ? itemThread.getFirst().getName() : Localization.getString("background_audio"));
            }
        }

        return syncCodesMap;
    }

    /**
     * Puts sync code to the given map.
     * @param map map of sync codes to names
     * @param syncCode sync code
     * @param name name of the panel using the sync code
     */
    private void putSyncCodeToMap(Map<String, List<String>> map, String syncCode, String name) {
        // Null and empty codes are skipped. A repeated code appends to the existing list, e.g. two
        // panels "Left" and "Right" both using code "A" give A to [Left, Right].
        if (syncCode != null && !syncCode.isEmpty()) {
            List<String> panelNames = map.get(syncCode);
            if (panelNames == null) {
                panelNames = new ArrayList<>();
                map.put(syncCode, panelNames);
            }
            panelNames.add(name);
        }
    }

    /**
     * Static switch read by every later dashboard until clearWelcomeMessage.
     */
    public static void setNewInstall() {
        newInstall = true;
    }

    public static void setUpdatedVersion() {
        updatedVersion = true;
    }

}
