/*
 * Keeps a local content folder in sync with a Dropbox folder, and handles the Dropbox login that
 * this needs. loginUser opens the Dropbox authorization page and blocks in the static receiver
 * until notifyCode passes in the callback parameters or eight minutes pass; the receiver then
 * finishes the login and writes the token file. getClient builds the client lazily from that token
 * file and caches it in the client field, which login and logout reset. downloadFiles lists the
 * source folder and parses its setup.csv, then walks the tree through downloadFilesNested and
 * downloadFile, and finally deletes local files the run did not produce.
 */
package sk.dorvedor.slideshow.downloader;

import com.dropbox.core.DbxAppInfo;
import com.dropbox.core.DbxAuthFinish;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.DbxSessionStore;
import com.dropbox.core.DbxWebAuth;
import com.dropbox.core.TokenAccessType;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.json.JsonReadException;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.DbxUserFilesRequests;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.csv.DontProcessException;
import sk.dorvedor.slideshow.csv.FileConfig;
import sk.dorvedor.slideshow.csv.FileDataParser;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.http.page.AbstractFormPage;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * Grabber for Dropbox
 *
 */
public class DropboxGrabber extends AbstractCloudGrabber {

    private static final Logger LOG = LoggerFactory.getLogger(DropboxGrabber.class);
    /**
     * One request configuration, backed by an OkHttp client, is shared by the listing, download
     * and authorization calls.
     */
    private static final DbxRequestConfig REQUEST_CONFIG = DbxRequestConfig.newBuilder("Slideshow").withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient())).build();
    /**
     * Holds either a JSON object with accessToken, refreshToken and expiresAt, as written by
     * waitForCode, or a bare token string in the older format; getClient accepts both.
     */
    private static final File TOKEN_FILE = new File(FileConstants.INTERNAL_PATH + "/dropbox-token");
    /**
     * Static, so one login wait is shared by every grabber instance and by the static notifyCode.
     */
    private static final LocalVerificationCodeReceiver VERIFICATION_CODE_RECEIVER = new LocalVerificationCodeReceiver();
    /**
     * Each download is streamed into this single file before processFile handles it.
     */
    private static final File TEMP_FILE = new File(FileConstants.TEMP_PATH + "dropbox.tmp");

    /**
     * DbxWebAuth keeps its anti-CSRF state here between authorize and finishFromRedirect; one
     * static value means only the most recent login request's state is kept.
     */
    private static final DbxSessionStore DBX_SESSION_STORE = new DbxSessionStore() {
        private String value;

        @Override
        public void clear() {
            value = null;
        }

        @Override
        public String get() {
            return value;
        }

        @Override
        public void set(final String value) {
            this.value = value;
        }
    };

    private static final DbxAppInfo DBX_APP_INFO;

    static {
        // Read from the classpath when the class initializes; a missing or malformed resource
        // throws a RuntimeException, so the class cannot be loaded at all.
        try (final InputStream source = DropboxGrabber.class.getClassLoader().getResourceAsStream("dropbox-credentials.json")) {
            // Load client secrets from the json file
            DBX_APP_INFO = DbxAppInfo.Reader.readFully(source);
        } catch (final IOException | JsonReadException e) {
            throw new RuntimeException("Can't load Dropbox client secrets", e);
        }
    }

    /**
     * Cached client; null makes the next getClient call rebuild it from the token file.
     */
    private DbxClientV2 client;

    /**
     * Returns the local files produced for one Dropbox file, together with counts for this single
     * entry.
     */
    private Couple<List<File>, DownloadStatistics> downloadFile(final FileMetadata metadata, final String basePath, final String prefixPath, final FileDataParser fileDataParser) throws SQLException {
        FileData fileData = null;
        // Get also file dates
        final FileConfig fileConfig = fileDataParser.getFileDates(prefixPath);
        // Skip file (not copy it) if it is expired
        if (fileConfig != null) {
            // An expired entry yields no files, so an existing local copy stays among the
            // leftovers in downloadFiles and is deleted when removal is enabled.
            if (fileConfig.isExpired()) {
                return new Couple<>(Collections.emptyList(), DownloadStatistics.skipped(1));
            }
            fileData = fileConfig.toFileData(basePath + '/' + prefixPath);
        }
        // Check if file exists and not differ according to size and date
        final File destinationFile = new File(FileConstants.CONTENT_PATH, basePath + '/' + prefixPath);
        // The local copy is kept only when the size matches, its modification time is not older
        // than the server's, the CSV has no entry for the path and the file is not a config file.
        // For example, local and remote are both 1024 bytes and the local time is later, so it
        // counts as not changed; any file with a CSV entry is always downloaded again.
        if (destinationFile.exists() &&
                destinationFile.length() == metadata.getSize() &&
                destinationFile.lastModified() >= metadata.getServerModified().getTime() &&
                fileData == null &&
                !fileDataParser.isConfigFile(prefixPath)) {
            return new Couple<>(Collections.singletonList(destinationFile), DownloadStatistics.notChanged(1));
        }
        // File does not exists or differ
        try (final FileOutputStream f = new FileOutputStream(TEMP_FILE)) {
            // The lowercased Dropbox path is enough to address the file.
            getClient().files().download(metadata.getPathLower()).download(f);
        } catch (final IOException | DbxException e) {
            LOG.warn("Can't download file [{}] from Dropbox to [{}]", metadata.getPathLower(), TEMP_FILE, e);
            // On failure no file is returned, so an existing local copy also becomes a deletion
            // candidate.
            return new Couple<>(Collections.emptyList(), DownloadStatistics.failed(1));
        }
        return processFile(basePath, prefixPath, TEMP_FILE, fileDataParser, fileData);
    }

    /**
     * Downloads files from Dropbox
     */
    private Couple<List<File>, DownloadStatistics> downloadFilesNested(final String path, final String prefixPath, final List<Metadata> allEntries, final FileDataParser fileDataParser)
            throws DbxException, IOException, SQLException {
        // Recursively merges the files and statistics of every entry; path is always the target
        // folder, and prefixPath grows with each nested folder name followed by a slash.
        final List<File> files = new ArrayList<>();
        DownloadStatistics statistics = DownloadStatistics.empty();
        Couple<List<File>, DownloadStatistics> result;
        for (final Metadata metadata : allEntries) {
            final String extension = FileUtils2.getExtension(metadata.getName());
            if (metadata instanceof FolderMetadata) {
                // Create directory
                final File subdirectory = new File(FileConstants.CONTENT_PATH, path + "/" + prefixPath + metadata.getName());
                // mkdir returns false when the folder already exists, so a warning is logged only
                // when no directory is there afterwards; processing continues either way.
                if (!subdirectory.mkdir() && !subdirectory.isDirectory()) {
                    LOG.warn("Can't create folder '{}'", subdirectory.getAbsolutePath());
                }
                // Process directory
                final List<Metadata> nested = getMetadataList(metadata.getPathLower(), 2000, false);
                // Nested listings allow up to 2000 entries; the recursion follows the folder depth
                // in Dropbox.
                result = downloadFilesNested(path, prefixPath + metadata.getName() + "/", nested, fileDataParser);
            } else if (!"setup.csv".equals(metadata.getName()) && metadata instanceof final FileMetadata fm &&
                    (UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean() || FileConstants.ALL_EXTENSIONS.contains(extension) || FileConstants.APK_EXTENSIONS.contains(extension))) {
                // Download our file
                result = downloadFile(fm, path, prefixPath + metadata.getName(), fileDataParser);
            } else {
                // Skip metadata
                continue;
            }
            // Merge created files and statistics
            files.addAll(result.getFirst());
            // The statistics object is mutated in place, so the one created by empty() collects
            // every entry's counts.
            statistics.add(result.getSecond());
        }

        return new Couple<>(files, statistics);
    }

    /**
     * Combines a top-level listing with a recursive one, up to 500 entries each, keeps only
     * folders and sorts them case-insensitively by lowercased path. Each label is the HTML-escaped
     * display path, with a localized marker for shared folders.
     */
    @Override
    public List<Couple<String, String>> listFolders() throws DbxException, IOException {
        final Set<Couple<String, String>> folders = new HashSet<>();
        final List<Metadata> metadataList = getMetadataList("", 500, false);
        // The third argument turns on recursive listing, which adds nested folders to the
        // top-level ones.
        metadataList.addAll(getMetadataList("", 500, true));
        for (final Metadata m : metadataList) {
            if (m instanceof final FolderMetadata f) {
                final String label = AbstractFormPage.escapeHTML(m.getPathDisplay()) + (f.getSharedFolderId() == null ? "" : " (" + Localization.getString("shared") + ")");
                folders.add(new Couple<>(f.getPathLower(), label));
            }
        }
        final List<Couple<String, String>> foldersList = new ArrayList<>(folders);
        foldersList.sort((folder0, folder1) -> folder0.getFirst().compareToIgnoreCase(folder1.getFirst()));
        return foldersList;
    }

    /**
     * Builds the client on first use from the token file and caches it.
     */
    private DbxClientV2 getClient() throws IOException {
        // The client is built once from the token file and kept until the user logs out or in
        // again.
        if (client == null) {
            try {
                final String token = FileUtils.readFileToString(TOKEN_FILE, StandardCharsets.UTF_8);
                // The token format is chosen by looking for the accessToken key. JSON gives a
                // refreshable credential built with the app key and secret; anything else is used
                // as a plain access token.
                if (token.contains("\"accessToken\"")) {
                    // New login
                    final JSONObject json = new JSONObject(token);
                    client = new DbxClientV2(REQUEST_CONFIG, new DbxCredential(
                            json.getString("accessToken"),
                            json.getLong("expiresAt"),
                            json.getString("refreshToken"),
                            DBX_APP_INFO.getKey(),
                            DBX_APP_INFO.getSecret()));
                } else {
                    // Old login
                    client = new DbxClientV2(REQUEST_CONFIG, token);
                }
            } catch (final IOException | JSONException e) {
                // A missing token file or malformed JSON both end up here as an IOException that
                // carries only the cause's text.
                throw new IOException("Can't load user token: " + e);
            }
        }
        return client;
    }

    /**
     * The limit serves as both page size and a soft cap: pages are fetched while more remain and
     * fewer than limit entries are held. With limit 500, a first page of 300 lets one more page of
     * up to 500 in, giving as many as 800 entries.
     */
    private List<Metadata> getMetadataList(final String path, final int limit, final boolean shared) throws DbxException, IOException {
        final DbxUserFilesRequests filesRequests = getClient().files();
        // Get files and folder metadata from the Dropbox directory
        ListFolderResult result = filesRequests.listFolderBuilder(path)
                .withIncludeNonDownloadableFiles(false)
                .withRecursive(shared).withLimit((long) limit)
                .start();
        final List<Metadata> allEntries = result.getEntries();
        while (result.getHasMore() && allEntries.size() < limit) {
            result = filesRequests.listFolderContinue(result.getCursor());
            allEntries.addAll(result.getEntries());
        }
        // Entries left on the server after the loop are only logged and never returned.
        if (result.getHasMore()) {
            LOG.warn("Only first {} entries are displayed from Drobpox", limit);
        }
        return allEntries;
    }

    /**
     * Passes parameters of the Dropbox callback request to the waiting login
     */
    public static void notifyCode(final Map<String, String> params) {
        // Wraps each single value in an array, the form finishFromRedirect expects for request
        // parameters.
        final Map<String, String[]> requestParams = new HashMap<>();
        for (final Map.Entry<String, String> entry : params.entrySet()) {
            requestParams.put(entry.getKey(), new String[]{entry.getValue()});
        }
        VERIFICATION_CODE_RECEIVER.notify(requestParams);
    }

    /**
     * Downloads a Dropbox folder into targetFolder and returns the merged counts.
     */
    @Override
    public DownloadStatistics downloadFiles(final String sourceName, final String targetFolder, final boolean removeUnusedFiles)
            throws DbxException, IOException, SQLException {
        // Get a list of metadata entries from the source directory
        final List<Metadata> allEntries = getMetadataList(sourceName, 500, false);
        LOG.debug("Downloading {} files from Dropbox folder '{}' into folder '{}'", allEntries.size(), sourceName, targetFolder);

        // Gather all existing files to delete the ones that are outdated
        final File destinationDirectory = new File(FileConstants.CONTENT_PATH, targetFolder);
        // Snapshot, taken recursively before downloading, of every local file under the target
        // folder; entries that the run keeps or produces are removed from it later.
        final Set<File> existingFiles = new HashSet<>(FileUtils.listFiles(destinationDirectory, null, true));

        // Process csv file
        final FileDataParser fileDataParser = new FileDataParser(destinationDirectory);
        // Only the first top-level setup.csv is parsed (name compared ignoring case), and this
        // happens before any download so that downloadFile can consult its entries.
        for (final Metadata item : allEntries) {
            if (item instanceof FileMetadata && item.getName().equalsIgnoreCase("setup.csv")) {
                // Uses the field directly; getMetadataList above has already built the client
                // through getClient.
                try (var configIS = client.files().download(item.getPathLower()).getInputStream()) {
                    fileDataParser.parseCsv(configIS);
                } catch (DontProcessException e) {
                    LOG.warn("Won't unpack Dropbox folder '{}': {}", sourceName, e.getMessage());
                    // Stops the whole folder before anything is downloaded or deleted, and reports
                    // a single skipped entry.
                    return DownloadStatistics.skipped(1);
                }
                break;
            }
        }

        // Download all files
        final Couple<List<File>, DownloadStatistics> result = downloadFilesNested(targetFolder, "", allEntries, fileDataParser);
        // Whatever remains was not listed in Dropbox, was skipped as expired, or failed to
        // download.
        existingFiles.removeAll(result.getFirst());

        // Remaining files were not processed in the last processing run, can be deleted        
        if (removeUnusedFiles) {
            // deleteFiles is inherited; without the flag, stale local files stay in place.
            deleteFiles(existingFiles);
        }

        // Finish processing of file data
        fileDataParser.finalizeProcessing();

        return result.getSecond();
    }

    @Override
    public String getName() {
        return "Dropbox";
    }

    @Override
    public String getPrefix() {
        return "dropbox";
    }

    @Override
    public boolean isAssociatedWithUser() {
        // Only checks that the token file exists, not that the token still works.
        return TOKEN_FILE.exists();
    }

    /**
     * Requests offline access so that a refresh token is issued. The browser is redirected to the
     * local callback, whose parameters come back through notifyCode.
     */
    @Override
    public void loginUser() throws DbxWebAuth.BadRequestException, DbxWebAuth.BadStateException, DbxWebAuth.CsrfException, DbxWebAuth.NotApprovedException, DbxWebAuth.ProviderException, DbxException, IOException, JSONException {
        LOG.debug("Login for Dropbox");
        // Build the authorization request
        final DbxWebAuth.Request authRequest = DbxWebAuth.newRequestBuilder()
                .withRedirectUri("http://127.0.0.1:8080/public/callback/dropbox", DBX_SESSION_STORE)
                .withTokenAccessType(TokenAccessType.OFFLINE)
                .build();
        final String url = new DbxWebAuth(REQUEST_CONFIG, DBX_APP_INFO).authorize(authRequest);

        PlatformDependentFactory.openInBrowser(url);

        // Wait for code in LocalVerificationCodeReceiver
        VERIFICATION_CODE_RECEIVER.waitForCode();
        // Dropping the cached client makes the next getClient call read the token file just
        // written.
        client = null;
    }

    @Override
    public void logoutUser() {
        LOG.debug("Logout for Dropbox");
        // Once the file is gone and the client is cleared, later Dropbox calls fail in getClient
        // until the user logs in again.
        TOKEN_FILE.delete();
        client = null;
    }

    /**
     * Represents receiver for "auth code" response in Dropbox
     */
    private static class LocalVerificationCodeReceiver {

        /**
         * Filled by notify before the semaphore is released, so the waiting thread sees the
         * parameters once it acquires.
         */
        private Map<String, String[]> params;
        /**
         * Non-null only while a login is waiting; notify with no waiter just logs a warning.
         */
        private Semaphore waitUnlessSignaled;

        /**
         * Puts data to this receiver and "notifies" Thread that it can continue
         *
         * @param params parameters from HTTP request
         */
        private void notify(final Map<String, String[]> params) {
            // Set authCode
            if (waitUnlessSignaled != null) {
                this.params = params;
                waitUnlessSignaled.release();
            } else {
                LOG.warn("Got notify code from Dropbox, but there is no one waiting for it");
            }
        }

        /**
         * Waits for "notify" and finishes the login process
         */
        public void waitForCode() throws DbxWebAuth.BadRequestException, DbxWebAuth.BadStateException, DbxWebAuth.CsrfException, DbxWebAuth.NotApprovedException, DbxWebAuth.ProviderException, DbxException, IOException, JSONException {
            // Signal the current waiting Thread (probably from a previous login)
            if (waitUnlessSignaled != null) {
                // Waking an earlier waiter lets it finish; because the field then points to the
                // new semaphore, that waiter leaves the field alone.
                waitUnlessSignaled.release();
            }
            final Semaphore semaphore = new Semaphore(0);
            waitUnlessSignaled = semaphore;
            // Let the user log in for 8 minutes
            try {
                // The boolean result is not checked, so a timeout falls through to the parameter
                // check below.
                semaphore.tryAcquire(8, TimeUnit.MINUTES);
            } catch (final InterruptedException e) {
                throw new IOException("Interrupted while waiting for code");
            }
            // Clears the field only if no newer login has replaced this semaphore in the meantime.
            if (waitUnlessSignaled == semaphore) {
                waitUnlessSignaled = null;
            }
            if (params == null) {
                throw new IOException("User authorization failed, no response");
            }
            // Checks the returned state against the session store and exchanges the code for
            // tokens.
            final DbxAuthFinish r = new DbxWebAuth(REQUEST_CONFIG, DBX_APP_INFO).finishFromRedirect("http://127.0.0.1:8080/public/callback/dropbox", DBX_SESSION_STORE, params);
            // The keys match those that getClient reads back for the refreshable credential.
            final JSONObject json = new JSONObject().put("accessToken", r.getAccessToken()).put("refreshToken", r.getRefreshToken()).put("expiresAt", r.getExpiresAt());
            FileUtils.write(TOKEN_FILE, json.toString(), StandardCharsets.UTF_8);
        }
    }
}
