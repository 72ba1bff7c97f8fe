package sk.dorvedor.slideshow.http.api.impl;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * Handler for ls request: names of the files in a folder by their hashes.
 */
public class LsCommand extends JsonCommand {

    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws IOException, JSONException {
        File folder = FileHashUtils.resolveHash(params.get("target").get(0));
        // With "intersect[]" only the listed names are reported, so the client can check clashes.
        List<String> intersect = params.get("intersect[]");
        JSONObject list = new JSONObject();
        // listFiles gives null when the target is not a readable folder. The list is then empty
        // rather than an error.
        File[] children = folder.listFiles();
        if (children != null) {
            for (File f : children) {
                if (intersect == null || intersect.contains(f.getName())) {
                    // Keys are hashes of absolute paths and values are bare names. With
                    // "intersect[]", names must match exactly, case included.
                    list.put(FileHashUtils.makeHash(f.getAbsolutePath()), f.getName());
                }
            }
        }
        return new JSONObject().put("list", list);
    }

}
