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
 * Handler for mkdir request: creates a folder ("name"), or the folders of an uploaded folder tree
 * ("dirs[]", answered with their hashes too).
 */
public class MkdirCommand extends JsonCommand {

    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws IOException, JSONException {
        File parent = FileHashUtils.resolveHash(params.get("target").get(0));
        JSONArray added = new JSONArray();
        // When "dirs[]" is given, "name" is ignored.
        List<String> dirs = params.get("dirs[]");
        if (dirs != null) {
            JSONObject hashes = new JSONObject();
            for (String dir : dirs) {
                File folder = new File(parent, validateFileName(dir));
                // mkdirs creates missing parent folders, and a folder that already exists counts
                // as success, so uploading the same tree again doesn't fail.
                if (!folder.mkdirs() && !folder.isDirectory()) {
                    // The first failure ends the request. Folders made before it stay on disk but
                    // are not reported.
                    return new JSONObject().put("error", new JSONArray().put("errMkdir").put(dir));
                }
                added.put(getFileInfo(folder));
                // Hashes are keyed by the entry exactly as sent, so the client can map each of its
                // paths to the new folder.
                hashes.put(dir, FileHashUtils.makeHash(folder.getAbsolutePath()));
            }
            return new JSONObject().put("added", added).put("hashes", hashes);
        }
        String name = validateFileName(params.get("name").get(0));
        File folder = new File(parent, name);
        // Unlike the tree branch, a single folder must not exist yet.
        if (folder.exists()) {
            return new JSONObject().put("error", new JSONArray().put("errExists").put(name));
        }
        if (!folder.mkdir()) {
            return new JSONObject().put("error", new JSONArray().put("errMkdir").put(name));
        }
        return new JSONObject().put("added", added.put(getFileInfo(folder)));
    }

}
