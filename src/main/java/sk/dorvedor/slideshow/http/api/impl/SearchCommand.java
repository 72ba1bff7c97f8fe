package sk.dorvedor.slideshow.http.api.impl;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.http.api.JsonCommand;

/**
 * Command for search request.
 */
public class SearchCommand extends JsonCommand{

    /**
     * FileFilter for search purposes.
     *
     * Takes a specified string in constructor and returns all files, which name contains this string.
     */
    private static class ContainsFileFilter implements IOFileFilter {
        private final String filter;

        public ContainsFileFilter(String filter) {
            this.filter = filter;
        }

        @Override
        public boolean accept(File file) {
            // The match is a plain case-sensitive substring test on the name only, not the path.
            return file.getName().contains(filter);
        }

        @Override
        public boolean accept(File file, String string) {
            // Called with a directory and a child name, so it matches on the child's name in the
            // same way.
            return string.contains(filter);
        }
    }

    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws UnsupportedEncodingException, JSONException {
        // Only the first "q" value is used; a missing parameter throws here. An empty string
        // matches every name.
        String value = params.get("q").get(0);
        JSONArray files = new JSONArray();
        ContainsFileFilter cff = new ContainsFileFilter(value);
        // Every directory is searched; only matching names below the content folder are hits
        // (the listing also holds the content folder and all directories).
        File root = new File(FileConstants.CONTENT_PATH);
        for (File f : FileUtils.listFilesAndDirs(root, cff, TrueFileFilter.INSTANCE)) {
            if (!f.equals(root) && cff.accept(f)) {
                files.put(getFileInfo(f));
            }
        }
        return new JSONObject().put("files", files);
    }

}
