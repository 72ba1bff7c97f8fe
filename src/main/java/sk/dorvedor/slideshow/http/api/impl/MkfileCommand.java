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
 * Handler for mkfile request: creates an empty file.
 */
public class MkfileCommand extends JsonCommand {

    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws IOException, JSONException {
        File folder = FileHashUtils.resolveHash(params.get("target").get(0));
        String name = validateFileName(params.get("name").get(0));
        File file = new File(folder, name);
        // createNewFile checks and creates in one step and returns false if anything of that name
        // exists, which is reported as errExists. Other failures throw IOException.
        if (!file.createNewFile()) {
            return new JSONObject().put("error", new JSONArray().put("errExists").put(name));
        }
        return new JSONObject().put("added", new JSONArray().put(getFileInfo(file)));
    }

}
