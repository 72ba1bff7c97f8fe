package sk.dorvedor.slideshow.http.api.impl;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * Handler for paste request: copies files and folders into a folder, or moves them when "cut"
 * is 1. A file of the same name in the destination is overwritten.
 */
public class PasteCommand extends JsonCommand {

    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws IOException, JSONException {
        File destination = FileHashUtils.resolveHash(params.get("dst").get(0));
        boolean cut = params.containsKey("cut") && "1".equals(params.get("cut").get(0));
        JSONArray added = new JSONArray();
        JSONArray removed = new JSONArray();
        for (String hash : params.get("targets[]")) {
            File source = FileHashUtils.resolveHash(hash);
            File target = new File(destination, source.getName());
            // Pasting an item into its own folder does nothing, for a copy as well as a move.
            if (target.equals(source)) {
                continue;
            }
            // A folder can't go into itself or its own subfolder
            if ((target.getAbsolutePath() + "/").startsWith(source.getAbsolutePath() + "/")) {
                return new JSONObject().put("error", new JSONArray().put("errCopyInItself").put(source.getName()))
                        .put("added", added).put("removed", removed);
            }
            // The old target is deleted first, so a folder is replaced rather than merged, and its
            // hash is reported as removed.
            if (target.exists()) {
                removed.put(FileHashUtils.makeHash(target.getAbsolutePath()));
                FileUtils.forceDelete(target);
            }
            if (cut) {
                // The destination must already exist as a folder. The source hash counts as
                // removed because the item now has a new path.
                FileUtils.moveToDirectory(source, destination, false);
                removed.put(hash);
            } else if (source.isDirectory()) {
                FileUtils.copyDirectory(source, target);
            } else {
                FileUtils.copyFile(source, target);
            }
            added.put(getFileInfo(target));
        }
        return new JSONObject().put("added", added).put("removed", removed);
    }

}
