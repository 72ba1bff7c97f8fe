package sk.dorvedor.slideshow.http.api.impl;

import text.TextHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.csv.UploadFileChecker;
import sk.dorvedor.slideshow.http.api.JsonCommand;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.FileHashUtils;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.ZipUtils;

/**
 * Handler for upload requests.
 */
public class UploadCommand extends JsonCommand {

    private final Map<String, String> files;

    /**
     * Creates new instance.
     * @param files Files uploaded using HTTP POST request
     */
    public UploadCommand(Map<String, String> files) {
        this.files = files;
    }


    /**
     * Appends data from first argument file to end of second argument file.
     * @param orig Original file
     * @param targetFile File to append data to
     * @throws IOException If operation fails
     */
    private void appendData(File orig, File targetFile) throws IOException {
        try (InputStream in = new FileInputStream(orig); OutputStream out
                = new FileOutputStream(targetFile, true)) {
            IOUtils.copy(in, out);
        }
    }

    /**
     * Process non chunked upload.
     *
     * If uploaded file is not archive it will be directly placed in specified place. If file is archive
     * it will be unpacked and all its contents will be placed in selected place.
     * @param destination Directory to place uploaded file (s)
     * @param name Name of uploaded file
     * @param uploadedFile Location of uploaded file
     * @return JSON with operations results
     * @throws IOException If operation fails
     * @throws JSONException If JSON creation fails
     */
    private JSONObject processNonChunked(File destination, String name, File uploadedFile) throws IOException, JSONException {
        String ext = FileUtils2.getExtension(name);
        if (!UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean() && !FileConstants.ALL_EXTENSIONS.contains(ext)) {
            return new JSONObject().put("error", "errUsupportType");
        }

        File targetFile = new File(destination, name);
        // Existing files are never overwritten; the error names the clashing file.
        if (targetFile.exists()) {
            return new JSONObject().put("error", new JSONArray().put("errExists").put(name));
        }

        JSONArray added = new JSONArray();
        if (FileConstants.ARCHIVE_EXTENSIONS.contains(ext)) {
            // An archive is unpacked into the destination directory instead of being stored under
            // its own name; a null result means it could not be opened.
            List<File> uf = ZipUtils.unpack(uploadedFile, targetFile.getParentFile());
            if (uf == null) {
                return new JSONObject().put("error", new JSONArray().put("errOpen").put(name));
            }
            for (File f : uf) {
                added.put(getFileInfo(f));
            }
        } else {
            // The check on the name runs only after the file is in place, since it receives the
            // moved file.
            FileUtils.moveFile(uploadedFile, targetFile);
            UploadFileChecker.checkFileName(targetFile, name);
            added.put(getFileInfo(targetFile));
        }

        return new JSONObject().put("added", added);
    }

    /**
     * Process chunked upload.
     *
     * This type of upload is used when uploaded file is divided into parts and sent as multiple upload requests.
     * Upload is done within workfile and when last chunk is processed it will be placed to its destination.
     * @param destination Directory to place uploaded file (s)
     * @param chunk Name of uploaded chunk (named as name.extension.index_total followed by one more extension)
     * @param uploadedFile Location of uploaded file
     * @return JSON with operations results
     * @throws IOException If operation fails
     * @throws JSONException If JSON creation fails
     */
    private JSONObject processChunked(File destination, String chunk, File uploadedFile) throws IOException, JSONException {
        // The last extension is dropped first. For "photo.jpg.2_5.tmp" this gives "photo.jpg.2_5"
        // and parts "photo", "jpg", "2_5".
        String nameWithoutExT = chunk.substring(0, chunk.lastIndexOf('.'));
        String[] parts = nameWithoutExT.split("\\.");
        if (parts.length < 3) {
            return new JSONObject().put("error", "errUpload");
        }
        // Removing the last part and its dot leaves "photo.jpg" as the real file name.
        String name = nameWithoutExT.substring(0, nameWithoutExT.length() - parts[parts.length - 1].length() - 1);
        name = validateFileName(name);
        // Chunks accumulate in a ".part" file beside the target until the last one arrives.
        File workfile = new File(destination, TextHelpers.concatTwoStrings(name, ".part"));
        File targetFile = new File(destination, name);

        // The last part must hold "index_total"; without an underscore or with non-numbers this
        // throws.
        String[] indexAndTotal = parts[parts.length - 1].split("_");
        int index = Integer.parseInt(indexAndTotal[0]);
        int total = Integer.parseInt(indexAndTotal[1]);
        // The type is taken from the part before the index, "jpg" in the example.
        String extension = parts[parts.length - 2];

        // The first chunk checks type and clashes once; later chunks only need the work file to
        // exist, so a chunk arriving before the first is rejected.
        if (index == 0) {
            if (!UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean()
                    && !FileConstants.ALL_EXTENSIONS.contains(extension)) {
                return new JSONObject().put("error", "errUsupportType");
            } else if (workfile.exists() || targetFile.exists()) {
                return new JSONObject().put("error", new JSONArray().put("errExists").put(name));
            }
        } else if (workfile.exists() == false) {
            return new JSONObject().put("error", "errUpload");
        }

        // Chunks are appended in arrival order, so they must be sent in index order.
        appendData(uploadedFile, workfile);
        JSONArray added = new JSONArray();

        // The last chunk carries index equal to total, so "2_2" completes an upload of three
        // chunks numbered 0 to 2.
        if (index == total) {
            if (FileConstants.ARCHIVE_EXTENSIONS.contains(extension)) {
                // An unpacked archive goes into the destination and the work file is removed
                // afterwards.
                List<File> uf = ZipUtils.unpack(workfile, workfile.getParentFile());
                FileUtils.deleteQuietly(workfile);
                if (uf == null) {
                    return new JSONObject().put("error", new JSONArray().put("errOpen").put(name));
                }
                for (File f : uf) {
                    added.put(getFileInfo(f));
                }
            } else {
                FileUtils.moveFile(workfile, targetFile);
                UploadFileChecker.checkFileName(targetFile, name);
                added.put(getFileInfo(targetFile));
            }
        }

        return new JSONObject().put("added", added);
    }

    @Override
    protected JSONObject processToJson(Map<String, List<String>> params) throws IOException, JSONException {
        File destination = FileHashUtils.resolveHash(params.get("target").get(0));
        List<String> chunkParam = params.get("chunk");
        // A present, non-empty "chunk" parameter selects chunked handling; the file name then
        // comes from the chunk name.
        boolean chunked = chunkParam != null && !chunkParam.isEmpty();
        // The stored upload is always looked up under the key "upload[]".
        File uploadedFile = new File(files.get("upload[]"));

        if (chunked) {
            return processChunked(destination, chunkParam.get(0), uploadedFile);
        } else {
            String name = validateFileName(params.get("upload[]").get(0));
            return processNonChunked(destination, name, uploadedFile);
        }
    }

}
