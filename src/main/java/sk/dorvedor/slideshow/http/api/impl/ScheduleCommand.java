/*
 * Handles a schedule request by setting or clearing the start and delete dates stored for each
 * target file. Each hash in "targets[]" is resolved to a file, and the file is keyed by its path
 * relative to the content folder. Its stored record is then removed, updated or created through
 * the DAO. The reply's "changed" array holds the file info of every target, including targets
 * whose record was removed.
 */
package sk.dorvedor.slideshow.http.api.impl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.http.api.Command;
import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * Handler of schedule request.
 */
public class ScheduleCommand extends JsonCommand {

    /**
     * Parses date from HTTP request.
     * @param dates List of Strings containing date info
     * @return Date or null if there is no date string.
     * @throws ParseException If date is not with format defined in
     * {@link Command#DATE_FORMAT}
     */
    private Date parseDate(List<String> dates) throws ParseException {
        // A missing list, an empty list or an empty first string all mean "no date". Only the
        // first value is read.
        if (dates != null && !dates.isEmpty()) {
            String dString = dates.get(0);
            if (dString != null && !dString.isEmpty()) {
                return Command.DATE_FORMAT.parse(dString);
            }
        }
        return null;
    }

    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws UnsupportedEncodingException,
            SQLException, ParseException, JSONException {
        JSONArray changed = new JSONArray();
        // Both dates are parsed before the loop, so a malformed date fails the request before any
        // record is touched.
        Date startDate = parseDate(params.get("startDate"));
        Date deleteDate = parseDate(params.get("deleteDate"));

        for (String h : params.get("targets[]")) {
            File f = FileHashUtils.resolveHash(h);
            // The content path is cut out of the absolute path. For example, with content path
            // "/c", the file "/c/x.jpg" is keyed as "/x.jpg".
            String fileName = f.getAbsolutePath().replace(FileConstants.CONTENT_PATH, "");
            FileData fd = FileDataDao.getInstance().getFileData(fileName);
            // A file without a record gets a new, unsaved FileData whose id is null, so it is
            // created below instead of updated.
            if (fd == null) {
                fd = new FileData(fileName);
            }
            // The record is dropped only when both dates are absent and it has no action.
            // Otherwise it is kept and its dates may be set to null.
            if (startDate == null && deleteDate == null && fd.getAction().isEmpty()) {
                FileDataDao.getInstance().delete(fileName);
            } else {
                fd.setStartWhen(startDate);
                fd.setDeleteWhen(deleteDate);
                if (fd.getId() != null) {
                    FileDataDao.getInstance().update(fd);
                } else {
                    FileDataDao.getInstance().create(fd);
                }
            }
            changed.put(getFileInfo(f));
        }

        return new JSONObject().put("changed", changed);
    }
}
