package sk.dorvedor.slideshow.http.api.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * Handler for get request: the text content of a file, for editing.
 */
public class GetCommand extends JsonCommand {

    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws IOException, JSONException {
        // The whole file is read into memory and decoded as UTF-8, so this only suits text files.
        String content = FileUtils.readFileToString(FileHashUtils.resolveHash(params.get("target").get(0)), StandardCharsets.UTF_8);
        return new JSONObject().put("content", content);
    }

}
