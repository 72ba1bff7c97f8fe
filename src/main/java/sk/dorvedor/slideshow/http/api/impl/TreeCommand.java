/*
 * Returns, as "tree", the file info of the immediate subdirectories of one target folder. Plain
 * files are skipped and deeper levels are not read.
 */
package sk.dorvedor.slideshow.http.api.impl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * Handler for tree request.
 */
public class TreeCommand extends JsonCommand {

    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws UnsupportedEncodingException, JSONException {
        // Only the first "target" value is used.
        String hash = params.get("target").get(0);
        File folder = FileHashUtils.resolveHash(hash);
        JSONArray tree = new JSONArray();

        File[] children = folder.listFiles();
        // listFiles gives null when the target is not a readable directory. In that case the reply
        // holds an empty tree.
        if (children != null) {
            for (File f : children) {
                if (f.isDirectory()) {
                    tree.put(getFileInfo(f));
                }
            }
        }

        JSONObject json = new JSONObject();
        json.put("tree", tree);
        return json;
    }

}
