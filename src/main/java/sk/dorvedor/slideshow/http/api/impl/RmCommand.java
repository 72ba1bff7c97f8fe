package sk.dorvedor.slideshow.http.api.impl;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * Handler for rm request: deletes files and folders with their content.
 */
public class RmCommand extends JsonCommand {

    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws IOException, JSONException {
        JSONArray removed = new JSONArray();
        // Targets are deleted in request order.
        for (String hash : params.get("targets[]")) {
            File f = FileHashUtils.resolveHash(hash);
            // The content folder itself is never deleted
            if ((f.getAbsolutePath() + "/").equals(FileConstants.CONTENT_PATH)) {
                // Targets before this one stay deleted and are listed in removed next to the
                // error.
                return new JSONObject().put("error", "errPerm").put("removed", removed);
            }
            // forceDelete removes folders with their content and throws IOException when something
            // can't be deleted, which ends the request.
            FileUtils.forceDelete(f);
            removed.put(hash);
        }
        return new JSONObject().put("removed", removed);
    }

}
