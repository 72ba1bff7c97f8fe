package sk.dorvedor.slideshow.http.api.impl;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * Handler for properties request: sets the playing properties of files - "mute", "playLength"
 * (seconds), "click" (click areas) and "syncCode"; an empty or missing value removes the property.
 * These are the properties the file info reports back.
 */
public class PropertiesCommand extends JsonCommand {

    /**
     * Returns null when the parameter is missing, has no values, or its first value is empty. Null
     * then removes the property.
     */
    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() || values.get(0).isEmpty() ? null : values.get(0);
    }

    private static void putAction(FileData fd, String key, String value) {
        // A null value removes the key, so cleared properties don't linger as empty strings.
        if (value == null) {
            fd.getAction().remove(key);
        } else {
            fd.getAction().put(key, value);
        }
    }

    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws IOException, SQLException, JSONException {
        JSONArray changed = new JSONArray();
        for (String h : params.get("targets[]")) {
            File f = FileHashUtils.resolveHash(h);
            // Stored under the path relative to the content folder, as by the schedule command
            String fileName = f.getAbsolutePath().replace(FileConstants.CONTENT_PATH, "");
            FileData fd = FileDataDao.getInstance().getFileData(fileName);
            if (fd == null) {
                fd = new FileData(fileName);
            }
            // Every request sets all four properties, so any left out of the request are cleared
            // rather than kept.
            putAction(fd, "mute", first(params, "mute"));
            // The "playLength" parameter is stored under the action key "length".
            putAction(fd, "length", first(params, "playLength"));
            putAction(fd, "click", first(params, "click"));
            // The sync code is replaced on every call, so omitting it clears an existing code.
            fd.setSyncCode(first(params, "syncCode"));
            // A record left without dates, actions and sync code is deleted, as by the schedule
            // command
            if (fd.getStartWhen() == null && fd.getDeleteWhen() == null && fd.getAction().isEmpty() && fd.getSyncCode() == null) {
                FileDataDao.getInstance().delete(fileName);
            } else if (fd.getId() != null) {
                FileDataDao.getInstance().update(fd);
            } else {
                FileDataDao.getInstance().create(fd);
            }
            // Each target is reported with its file info as it stands after the change.
            changed.put(getFileInfo(f));
        }
        return new JSONObject().put("changed", changed);
    }

}
