/*
 * Base class for API commands that also builds the JSON description of a file that the
 * file-manager client shows. getFileInfo is the entry point: it merges filesystem attributes,
 * scheduling data read from the database for that path, a thumbnail URL, and image or video
 * dimensions into one object. The content root is treated as a volume, getting a volume id and the
 * option block from getOptions instead of a parent hash and database data. Subclasses implement
 * process and may call these helpers. DATE_FORMAT is shared by all instances and threads, so its
 * use is synchronized.
 */
package sk.dorvedor.slideshow.http.api;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileHashUtils;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * Abstract class for all API commands
 */
public abstract class Command {

    private static final Logger LOG = LoggerFactory.getLogger(Command.class);
    /**
     * SimpleDateFormat is not thread-safe, which is why processFileData locks on this shared
     * instance while formatting.
     */
    protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    public abstract NanoHTTPD.Response process(Map<String, List<String>> parameters);

    /**
     * Produces a JSONObject that contains the information about the file needed on the client side
     *
     * @param f The file
     * @return jsonobject with the information
     */
    protected JSONObject getFileInfo(File f) throws UnsupportedEncodingException, JSONException {
        boolean isDir = f.isDirectory();
        String fileName = f.getName();
        String absPath = f.getAbsolutePath();

        JSONObject response = new JSONObject();
        response.put("name", fileName);
        response.put("hash", FileHashUtils.makeHash(f.getAbsolutePath()));
        // getAbsolutePath has no trailing slash while CONTENT_PATH is compared with one appended,
        // so this equality picks out the content root itself; only non-root entries get a parent
        // hash and database data.
        if (!(absPath + "/").equals(FileConstants.CONTENT_PATH)) {
            response.put("phash", FileHashUtils.makeHash(f.getParent()));
            processFileData(response, getFileData(absPath));
        } else {
            response.put("volumeid", "volume");
            response.put("options", getOptions(f, absPath));
        }

        response.put("mime", isDir ? "directory" : HttpServer.resolveMimeType(fileName));
        // lastModified is in milliseconds and the client gets whole seconds, e.g. 1500 ms becomes
        // 1.
        response.put("ts", f.lastModified() / 1000);
        response.put("size", isDir ? 0 : f.length());
        response.put("read", 1);
        response.put("write", 1);
        // listFiles returns null for a plain file, so "dirs" is set only for a directory with at
        // least one subdirectory.
        File[] dirs = f.listFiles((FileFilter) DirectoryFileFilter.INSTANCE);
        if (isDir && dirs != null && dirs.length > 0) {
            response.put("dirs", 1);
        }
        response.put("locked", 0);

        // Directories get an empty extension, so they take no thumbnail branch below.
        String ext = isDir ? "" : FileUtils2.getExtension(fileName);
        if (FileConstants.IMAGE_EXTENSIONS.contains(ext)
                || FileConstants.VIDEO_EXTENSIONS.contains(ext)
                || FileConstants.PDF_EXENTENSIONS.contains(ext)) {
            // The thumbnail path is relative to the content root and URL-encoded, so "dir/a b.jpg"
            // becomes "/thumb/dir%2Fa+b.jpg?size=150".
            String shortAbsPath = absPath.replace(FileConstants.CONTENT_PATH, "");
            response.put("tmb", new StringBuilder("/thumb/").append(URLEncoder.encode(shortAbsPath, "UTF-8")).append("?size=150").toString());
            // PDFs get a thumbnail URL but no width or height.
            if (FileConstants.IMAGE_EXTENSIONS.contains(ext)) {
                getImageDimensions(f, response);
            } else if (FileConstants.VIDEO_EXTENSIONS.contains(ext)) {
                getVideoMetadata(f, response);
            }
        }
        return response;
    }

    /**
     * Rejects null, blank and any name containing "..", even inside a word such as "a..b"; an
     * accepted name is returned as given, not trimmed.
     */
    protected String validateFileName(String fileName) throws IOException {
        if (fileName == null || fileName.trim().isEmpty() || fileName.contains("..")) {
            throw new IOException("Invalid fileName: " + fileName);
        }
        return fileName;
    }

    /**
     * Builds the volume option block for the client; a later put with the same key replaces the
     * earlier value, so the final "disabled" is the chmod array and "path" is set again below.
     */
    protected JSONObject getOptions(File f, String absPath) throws JSONException {
        JSONObject options = new JSONObject();
        options.put("path", "/");
        options.put("disabled", "");
        options.put("separator", "/");
        options.put("copyOverwrite", 1);
        options.put("archivers", new JSONArray());
        options.put("uploadMaxConn", "1");

        JSONObject uploadMime = new JSONObject();
        uploadMime.put("firstOrder", "deny");
        // With the setting on, every type is allowed and no deny list is sent; otherwise the
        // listed types are allowed and everything else is denied.
        if (UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean()) {
            uploadMime.put("allow", new JSONArray(Collections.singletonList("all")));
        } else {
            uploadMime.put("allow", new JSONArray(Arrays.asList(
                    "image",
                    "video",
                    "application/flash-video",
                    "application/x-shockwave-flash",
                    "audio",
                    "text/plain",
                    "text/html",
                    "application/xhtml+xml",
                    "application/pdf",
                    "text/xml",
                    "text/url",
                    "text/plain",
                    "application/vnd.ms-excel",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
                    "application/vnd.ms-excel.sheet.macroEnabled.12",
                    "application/vnd.openxmlformats-officedocument.spreadsheetml.template",
                    "application/vnd.ms-excel.template.macroEnabled.12",
                    "application/vnd.ms-excel.sheet.binary.macroEnabled.12",
                    "application/vnd.ms-excel.addin.macroEnabled.12",
                    "application/x-tar",
                    "application/x-zip",
                    "application/zip"
            )));
            uploadMime.put("deny", new JSONArray(Collections.singletonList("all")));
        }

        options.put("uploadMime", uploadMime);
        options.put("jpgQuality", 100);
        options.put("disabled", new JSONArray(Collections.singletonList("chmod")));

        if (!(absPath + "/").equals(FileConstants.CONTENT_PATH)) {
            // For any directory other than the root, the path is its absolute path with the
            // content prefix removed.
            options.put("path", f.getAbsolutePath().replace(FileConstants.CONTENT_PATH, ""));
        } else {
            options.put("path", "/");
            options.put("csscls", "elfinder-navbar-root-local");
        }
        options.put("url", "/slideshow/");
        options.put("tmbUrl", "");
        options.put("dispInlineRegex", "^(?:(?:video|audio)|image/(?!.+\\\\+xml)|application/(?:ogg|x-mpegURL|dash\\\\+xml)|(?:text/plain|application/pdf)$)");
        return options;
    }

    /**
     * Returns null when the key is absent or empty, otherwise the number divided with integer
     * division, e.g. a duration of "90500" ms with divisor 1000 gives 90; a non-numeric value
     * throws NumberFormatException.
     */
    private Long extractMetadata(MediaMetadataRetriever metaRetriever, int eventCode, int divisor) {
        String value = metaRetriever.extractMetadata(eventCode);
        return value == null || value.isEmpty() ? null : Long.parseLong(value) / divisor;
    }

    /**
     * The path must start with CONTENT_PATH, because the prefix is cut off by length to form the
     * key the database uses; a SQL failure is logged and yields null, which processFileData treats
     * as no data.
     */
    private FileData getFileData(String path) {
        try {
            path = path.substring(FileConstants.CONTENT_PATH.length());
            return FileDataDao.getInstance().getFileData(path);
        } catch (SQLException e) {
            LOG.error("Can't get file data for file '{}'", path, e);
            return null;
        }
    }

    private void getImageDimensions(File f, JSONObject response) throws JSONException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, so no pixel memory is allocated; if decoding fails Android
        // reports -1 for both sizes.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), options);
        response.put("width", options.outWidth);
        response.put("height", options.outHeight);
    }

    private void getVideoMetadata(File f, JSONObject response) throws JSONException {
        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
        try {
            metaRetriever.setDataSource(f.getAbsolutePath());
            // Bitrate is divided by 1024 and duration by 1000; a missing key puts null, which
            // removes that key from the JSON.
            response.put("width", extractMetadata(metaRetriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, 1));
            response.put("height", extractMetadata(metaRetriever, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, 1));
            response.put("bitrate", extractMetadata(metaRetriever, MediaMetadataRetriever.METADATA_KEY_BITRATE, 1024));
            response.put("duration", extractMetadata(metaRetriever, MediaMetadataRetriever.METADATA_KEY_DURATION, 1000));
        } catch (Exception ex) {
            LOG.warn("Can't get video dimensions", ex);
            response.put("width", "0");
            response.put("height", "0");
        } finally {
            try {
                // release frees the retriever's native resources on every path; errors from it are
                // swallowed so they cannot hide the result.
                metaRetriever.release();
            } catch (Exception metaException) {
                //ignore
            }
        }
    }

    private void processFileData(JSONObject response, FileData fileData) throws JSONException {
        if (fileData != null) {
            synchronized (DATE_FORMAT) {
                // Putting null into an org.json object removes the key, so a missing time leaves
                // the field out rather than sending null.
                response.put("deletetime", fileData.getDeleteWhen() != null ? DATE_FORMAT.format(fileData.getDeleteWhen()) : null);
                response.put("starttime", fileData.getStartWhen() != null ? DATE_FORMAT.format(fileData.getStartWhen().getTime()) : null);
            }
            // The action map stores mute as text; a missing entry parses to false.
            response.put("mute", Boolean.parseBoolean((String) fileData.getAction().get("mute")));
            response.put("syncCode", fileData.getSyncCode());
            response.put("playLength", fileData.getAction().get("length"));
            response.put("click", fileData.getAction().get("click"));

            long timeNow = System.currentTimeMillis();
            // An entry is "waiting" when its start time is still in the future or its delete time
            // has already passed; otherwise the key is left out.
            boolean waiting = fileData.getStartWhen() != null && fileData.getStartWhen().getTime() > timeNow
                    || fileData.getDeleteWhen() != null && fileData.getDeleteWhen().getTime() < timeNow;
            response.put("waiting", waiting ? "true" : null);
        }
    }
}
