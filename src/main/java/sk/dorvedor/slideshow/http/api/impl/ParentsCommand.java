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
 * Handler for parents request: the subfolders of every folder from the target up to the root.
 */
public class ParentsCommand extends JsonCommand {

    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws IOException, JSONException {
        File root = new File(FileConstants.CONTENT_PATH);
        File current = FileHashUtils.resolveHash(params.get("target").get(0));
        JSONArray tree = new JSONArray();
        // Stops at the root, or at a path that is not below it
        while (current.getAbsolutePath().length() > root.getAbsolutePath().length()) {
            current = current.getParentFile();
            File[] children = current.listFiles();
            if (children != null) {
                for (File f : children) {
                    if (f.isDirectory()) {
                        tree.put(getFileInfo(f));
                    }
                }
            }
        }
        // The root is added once, last, because the loop only lists its children.
        tree.put(getFileInfo(root));
        return new JSONObject().put("tree", tree);
    }

}
