package sk.dorvedor.slideshow.http.api.impl;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * Handler for put request: saves edited text into a file.
 */
public class PutCommand extends JsonCommand {

    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws IOException, JSONException {
        File file = FileHashUtils.resolveHash(params.get("target").get(0));
        List<String> content = params.get("content");
        // The file is replaced as a whole and written as UTF-8. A missing "content" empties it,
        // and a missing file is created.
        FileUtils.writeStringToFile(file, content != null ? content.get(0) : "", StandardCharsets.UTF_8);
        return new JSONObject().put("changed", new JSONArray().put(getFileInfo(file)));
    }

}
