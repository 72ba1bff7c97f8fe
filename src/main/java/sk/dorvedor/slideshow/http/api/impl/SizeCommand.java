/*
 * Totals file and directory counts and byte size over the given targets. A directory target counts
 * as one directory plus its immediate children, with no recursion. A plain file target counts as
 * one file of its own length. The totals are returned as "dirCnt", "fileCnt" and "size".
 */
package sk.dorvedor.slideshow.http.api.impl;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.utils.FileHashUtils;

/**
 * Handler for size request.
 */
public class SizeCommand extends JsonCommand {

    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws JSONException {
        int dirCount = 0;
        int fileCount = 0;
        // Uses a long so that large summed lengths do not overflow int.
        long size = 0;
        for (String h : params.get("targets[]")) {
            File folder = FileHashUtils.resolveHash(h);
            if (folder.isDirectory()) {
                // Only one level is read. For example, a folder holding one subfolder and files of
                // 10 and 20 bytes gives dirCnt 2, fileCnt 2 and size 30.
                for (File f : folder.listFiles()) {
                    if (f.isDirectory()) {
                        dirCount++;
                    } else {
                        fileCount++;
                        size += f.length();
                    }
                }
                dirCount++;
            } else {
                fileCount++;
                size += folder.length();
            }
        }

        JSONObject json = new JSONObject();
        json.put("dirCnt", dirCount);
        json.put("fileCnt", fileCount);
        json.put("size", size);
        return json;
    }

}
