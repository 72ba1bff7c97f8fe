package sk.dorvedor.slideshow.http.api.impl;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * Handler for rename request; the renamed file gets a new hash.
 */
public class RenameCommand extends JsonCommand {

    /**
     * A file's hash depends on its path, so the rename is reported as the old hash removed and the
     * renamed file added under its new hash.
     */
    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws IOException, JSONException {
        String hash = params.get("target").get(0);
        File file = FileHashUtils.resolveHash(hash);
        String name = validateFileName(params.get("name").get(0));
        File renamed = new File(file.getParentFile(), name);
        // Checked first because File.renameTo onto an existing file behaves differently per
        // platform; an existing name is always refused here.
        if (renamed.exists()) {
            return new JSONObject().put("error", new JSONArray().put("errExists").put(name));
        }
        if (!file.renameTo(renamed)) {
            return new JSONObject().put("error", new JSONArray().put("errRename").put(file.getName()));
        }
        return new JSONObject()
                .put("added", new JSONArray().put(getFileInfo(renamed)))
                .put("removed", new JSONArray().put(hash));
    }

}
