package sk.dorvedor.slideshow.communication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.entity.PanelItem;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Current panels of this device and their playlist sync codes, and their short JSON form sent to
 * peers ("pn" in the introduction info): [{"n":panel name,"s":sync code}, ...].
 */
public final class PanelStateUtils {

    private PanelStateUtils() {
    }

    public static List<DeviceInfo.PanelInfo> getLocalCurrentPanels() {
        final List<DeviceInfo.PanelInfo> panels = new ArrayList<>();
        for (Couple<PanelItem, ItemThread> itemThread : PlatformDependentFactory.getAllItemThreads()) {
            panels.add(new DeviceInfo.PanelInfo(
                    itemThread.getFirst() != null ? itemThread.getFirst().getName() : Localization.getString("background_audio"),
                    itemThread.getSecond().getPlaylistSyncCode()));
        }
        return panels;
    }

    public static String serializeCurrentPanels() throws JSONException {
        final JSONArray array = new JSONArray();
        for (DeviceInfo.PanelInfo panel : getLocalCurrentPanels()) {
            // org.json drops a key whose value is null, so a panel without a sync code is sent
            // without "s".
            array.put(new JSONObject().put("n", panel.getPanelName()).put("s", panel.getPlaylistSyncCode()));
        }
        return array.toString();
    }

    public static List<DeviceInfo.PanelInfo> deserializeCurrentPanels(final String data) throws JSONException {
        // Throws JSONException when data is not a JSON array.
        final JSONArray array = new JSONArray(data);
        final List<DeviceInfo.PanelInfo> panels = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            final JSONObject panel = array.getJSONObject(i);
            // Missing keys come back as null, which restores panels sent without "n" or "s".
            panels.add(new DeviceInfo.PanelInfo(panel.optString("n", null), panel.optString("s", null)));
        }
        return panels;
    }
}
