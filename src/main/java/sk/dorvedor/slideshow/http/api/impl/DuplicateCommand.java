package sk.dorvedor.slideshow.http.api.impl;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * Handler for duplicate request: copies files and folders beside themselves as
 * "name copy 1.ext", "name copy 2.ext", ...
 */
public class DuplicateCommand extends JsonCommand {

    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws IOException, JSONException {
        JSONArray added = new JSONArray();
        for (String hash : params.get("targets[]")) {
            File source = FileHashUtils.resolveHash(hash);
            String name = source.getName();
            // Folders keep dots in their names; only files have an extension
            String extension = source.isDirectory() || FilenameUtils.getExtension(name).isEmpty() ? "" : "." + FilenameUtils.getExtension(name);
            // The base is the name without its extension: "photo.jpg" gives copies "photo copy
            // 1.jpg", "photo copy 2.jpg"; a folder "a.b" gives "a.b copy 1"; "README" gives
            // "README copy 1".
            String base = name.substring(0, name.length() - extension.length());
            File copy;
            int i = 1;
            // Numbers count up from 1 until a free name turns up, so an earlier copy is skipped,
            // never overwritten.
            do {
                copy = new File(source.getParentFile(), base + " copy " + i++ + extension);
            } while (copy.exists());
            if (source.isDirectory()) {
                FileUtils.copyDirectory(source, copy);
            } else {
                FileUtils.copyFile(source, copy);
            }
            added.put(getFileInfo(copy));
        }
        return new JSONObject().put("added", added);
    }

}
