package sk.dorvedor.slideshow.http.api.impl;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.exception.ApiException;
import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * Handler for play request: shows the target file on the player now, through the API operation
 * "showFile". Optional "length" in seconds (default MANUAL_PLAYLIST_TIMEOUT) and
 * "panelId"/"panelName" (default the main panel).
 */
public class PlayCommand extends JsonCommand {

    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws IOException, JSONException {
        File f = FileHashUtils.resolveHash(params.get("target").get(0));
        Map<String, String> data = new HashMap<>();
        // This gives the path relative to the content folder. replace drops every occurrence of
        // the prefix, not only the leading one.
        data.put("file", f.getAbsolutePath().replace(FileConstants.CONTENT_PATH, ""));
        // The default is set first so that a "length" parameter overrides it.
        data.put("length", UserSettings.MANUAL_PLAYLIST_TIMEOUT.getInteger().toString());
        // Only the first value of each parameter is passed on, unchecked.
        for (String name : new String[]{"length", "panelId", "panelName"}) {
            if (params.containsKey(name)) {
                data.put(name, params.get(name).get(0));
            }
        }
        try {
            PlatformDependentFactory.getApiService().process("showFile", data, true);
        } catch (ApiException ex) {
            // Only ApiException becomes an error answer. Other exceptions propagate.
            return new JSONObject().put("error", ex.getMessage());
        }
        return new JSONObject();
    }

}
