package sk.dorvedor.slideshow.http.api.impl;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * Handler for open request: a folder with its files, on "init" also the protocol version.
 */
public class OpenCommand extends JsonCommand {

    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws IOException, JSONException {
        boolean init = params.containsKey("init") && "1".equals(params.get("init").get(0));
        List<String> target = params.get("target");
        File root = new File(FileConstants.CONTENT_PATH);
        // A missing or empty target opens the root.
        File cwd = target == null || target.get(0).isEmpty() ? root : FileHashUtils.resolveHash(target.get(0));
        if (!cwd.isDirectory()) {
            // On the first open an unknown folder falls back to the root
            if (!init) {
                return new JSONObject().put("error", "errFolderNotFound");
            }
            cwd = root;
        }

        JSONArray files = new JSONArray();
        // With "tree"=1 the root itself goes in front of the folder's contents, so the client can
        // root its tree.
        if (params.containsKey("tree") && "1".equals(params.get("tree").get(0))) {
            files.put(getFileInfo(root));
        }
        // Only direct children are listed. An unreadable folder yields just the cwd entry.
        File[] children = cwd.listFiles();
        if (children != null) {
            for (File f : children) {
                files.put(getFileInfo(f));
            }
        }

        JSONObject json = new JSONObject();
        json.put("cwd", getFileInfo(cwd));
        json.put("files", files);
        // The options are computed after any fallback, so they describe the folder actually
        // reported as cwd.
        json.put("options", getOptions(cwd, cwd.getAbsolutePath()));
        // The protocol version and netDrivers are only sent on the first open.
        if (init) {
            json.put("api", "2.1");
            json.put("netDrivers", new JSONArray());
        }
        return json;
    }

}
