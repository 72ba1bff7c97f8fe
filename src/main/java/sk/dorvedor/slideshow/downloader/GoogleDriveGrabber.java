/*
 * Mirrors a Google Drive folder tree into a local content folder and handles the OAuth login
 * needed to read it. downloadFiles lists the remote folder and parses its setup.csv first, so
 * per-file settings are known before anything else is fetched. It then walks subfolders
 * recursively and downloads new or changed files through one temporary file, exporting Google
 * Docs-type files as PDF, while collecting the local files still in use so the rest can be
 * deleted. The Drive client is built lazily from a credential stored on disk. The authorization
 * code reaches the thread blocked in waitForCode through notifyCode and a semaphore in the shared
 * receiver.
 */
package sk.dorvedor.slideshow.downloader;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.java6.auth.oauth2.VerificationCodeReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.csv.DontProcessException;
import sk.dorvedor.slideshow.csv.FileConfig;
import sk.dorvedor.slideshow.csv.FileDataParser;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.http.page.AbstractFormPage;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * Grabbing support for Google Drive.
 */
public class GoogleDriveGrabber extends AbstractCloudGrabber {

    private static final Logger LOG = LoggerFactory.getLogger(GoogleDriveGrabber.class);

    /**
     * One Jackson factory is shared by the client secrets, the authorization flow and every Drive
     * client.
     */
    private static final JsonFactory JSON_FACTORY = JacksonFactory.getDefaultInstance();
    /**
     * Read-only scope: the grabber only lists and downloads, so the stored token is never asked
     * for write access.
     */
    private static final List<String> SCOPES = Collections.singletonList("https://www.googleapis.com/auth/drive.readonly");
    /**
     * Native Google editor types have no binary content of their own, so downloadFilesNested
     * exports these as PDF instead of fetching media.
     */
    private static final Set<String> DOCS_MIME_TYPES = new HashSet<>(Arrays.asList(
            "application/vnd.google-apps.document",
            "application/vnd.google-apps.spreadsheet",
            "application/vnd.google-apps.presentation",
            "application/vnd.google-apps.drawing"
    ));

    /**
     * A single temporary file is reused for every download before processFile handles it, so
     * downloads must not run concurrently on it.
     */
    private static final File TEMP_FILE = new File(FileConstants.TEMP_PATH + "gdrive.tmp");

    /**
     * Directory where FileDataStoreFactory persists OAuth credentials between runs, keyed by user
     * id.
     */
    private static final String TOKENS_DIRECTORY = FileConstants.INTERNAL_PATH + "/tokens";
    private static final GoogleClientSecrets CLIENT_SECRETS;
    /**
     * Static, so one receiver is shared by every grabber instance and by the static notifyCode
     * entry point.
     */
    private static final LocalVerificationCodeReceiver VERIFICATION_CODE_RECEIVER = new LocalVerificationCodeReceiver();

    static {
        // Load client secrets from a resource
        try (InputStream in = GoogleDriveGrabber.class.getClassLoader().getResourceAsStream("google-credentials.json")) {
            // A failure here escapes the static initializer, so the class cannot be loaded at all
            // without this resource.
            CLIENT_SECRETS = GoogleClientSecrets.load(JSON_FACTORY, new InputStreamReader(in));
        } catch (IOException ex) {
            throw new RuntimeException("Can't load Google client secrets", ex);
        }
    }

    private final NetHttpTransport httpTransport;
    private final GoogleAuthorizationCodeFlow authorizationFlow;
    /**
     * Built lazily by createDrive and reset to null by logoutUser, which forces a new
     * authorization on next use.
     */
    private Drive drive;

    public GoogleDriveGrabber() {
        httpTransport = new NetHttpTransport();
        // Offline access makes the flow request a refresh token, so stored credentials can be
        // refreshed later without the user present.
        try {
            // Build authorization flow with stored tokens
            authorizationFlow = new GoogleAuthorizationCodeFlow.Builder(
                    httpTransport, JSON_FACTORY, CLIENT_SECRETS, SCOPES)
                    .setDataStoreFactory(new FileDataStoreFactory(new File(TOKENS_DIRECTORY)))
                    .setAccessType("offline")
                    .build();
        } catch (IOException ex) {
            throw new RuntimeException("Can't load Google Drive data", ex);
        }
    }

    @Override
    public String getPrefix() {
        return "gdrive";
    }

    @Override
    public String getName() {
        return "Google Drive";
    }

    @Override
    public DownloadStatistics downloadFiles(String folderId, String targetFolder, boolean deleteOldFiles) throws IOException, SQLException {
        // Init Google Drive client
        createDrive(false);
        // Get list of files from Google Drive
        FileList result = listFiles("'" + folderId + "' in parents");
        // The count covers only the direct children of the folder, not files in its subfolders.
        LOG.debug("Downloading {} files from Google Drive folder '{}' into folder '{}'", result.getFiles().size(), folderId, targetFolder);
        // Local target is CONTENT_PATH/targetFolder; the same base is rebuilt in
        // downloadFilesNested and used for the inside-folder check.
        File targetFolderFile = new File(FileConstants.CONTENT_PATH, targetFolder);

        // Old files that should be deleted
        Set<File> oldFiles = new HashSet<>(FileUtils.listFiles(targetFolderFile, null, true));

        // The parser is shared by the whole recursive walk, so settings parsed from setup.csv
        // apply to files in every subfolder.
        FileDataParser parser = new FileDataParser(targetFolderFile);
        // Process setup.csv as first
        for (com.google.api.services.drive.model.File file : result.getFiles()) {
            // Matched case-insensitively and parsed before any other file, so every later
            // downloadFile call can look up its configuration. Only the first match is used
            // because of the break.
            if (file.getName().equalsIgnoreCase("setup.csv")) {
                try (InputStream is = drive.files().get(file.getId()).executeMediaAsInputStream()) {
                    try {
                        parser.parseCsv(is);
                    } catch (DontProcessException ex) {
                        LOG.warn("Won't unpack Google Drive folder '{}': {}", folderId, ex.getMessage());
                        // Returns before downloading or deleting anything, leaving the local
                        // folder untouched.
                        return DownloadStatistics.skipped(1);
                    }
                }
                break;
            }
        }
        // An empty nested path means the walk starts at the root of the target folder.
        Couple<List<File>, DownloadStatistics> downloaded = downloadFilesNested(targetFolder, "", result, parser);

        // Set of unused path => these can be deleted
        oldFiles.removeAll(downloaded.getFirst());

        // Delete old files
        if (deleteOldFiles) {
            // oldFiles now holds only local files that were not reported as downloaded or
            // unchanged. Files skipped as expired, as well as failed downloads, are left in it and
            // removed here.
            deleteFiles(oldFiles);
        }

        // Runs after deletion, once every file of the walk has been seen by the parser.
        parser.finalizeProcessing();

        return downloaded.getSecond();
    }

    @Override
    public List<Couple<String, String>> listFolders() throws IOException {
        // Init Google Drive client
        createDrive(false);

        // Get list of files from Google Drive
        FileList result = listFiles("mimeType = 'application/vnd.google-apps.folder'");
        List<Couple<String, String>> folderList = new ArrayList<>();
        if (result.getFiles() != null) {
            for (com.google.api.services.drive.model.File file : result.getFiles()) {
                // Names are HTML-escaped because the description is shown on a web form page;
                // folders not owned by the account get a localized shared marker.
                String desc = AbstractFormPage.escapeHTML(file.getName())
                        + (file.getOwnedByMe() ? "" : " (" + Localization.getString("shared") + ")");
                folderList.add(new Couple<>(file.getId(), desc));
            }
        }
        // Sorted by the escaped description with case-sensitive String.compareTo, so uppercase
        // names come before lowercase ones and the shared suffix takes part in ordering.
        Collections.sort(folderList, GoogleDriveGrabber::compareFolderNames);
        return folderList;
    }

    private static int compareFolderNames(Couple<String, String> o1, Couple<String, String> o2) {
        return o1.getSecond().compareTo(o2.getSecond());
    }

    /**
     * Downloads one listed folder level and recurses into subfolders, merging their file lists and
     * statistics. nestedPath is relative to the target folder and ends with '/' unless empty.
     * Example: targetFolder "lobby", nestedPath "ads/", name "a.jpg" gives
     * CONTENT_PATH/lobby/ads/a.jpg.
     */
    private Couple<List<File>, DownloadStatistics> downloadFilesNested(String targetFolder, String nestedPath, FileList result, FileDataParser parser) throws IOException, SQLException {
        List<File> downloaded = new ArrayList<>();
        DownloadStatistics stats = DownloadStatistics.empty();
        File baseFolder = new File(FileConstants.CONTENT_PATH, targetFolder);
        for (com.google.api.services.drive.model.File file : result.getFiles()) {
            File resolved = new File(FileConstants.CONTENT_PATH, targetFolder + "/" + nestedPath + file.getName());
            // A name containing ".." or separators could resolve outside the target folder; such
            // entries are skipped rather than written.
            if (!isInsideFolder(baseFolder, resolved)) {
                LOG.warn("Skipping Google Drive file [id={},name={}] with path outside of folder '{}'",
                        file.getId(), file.getName(), baseFolder.getAbsolutePath());
                continue;
            }
            String extension = FileUtils2.getExtension(file.getName());
            Couple<List<File>, DownloadStatistics> downloadedFile;
            if ("application/vnd.google-apps.folder".equals(file.getMimeType())) {
                File nestedFolder = new File(FileConstants.CONTENT_PATH, targetFolder + "/" + nestedPath + file.getName());
                // mkdir returns false when the folder already exists, so only a false result with
                // no directory present is reported; the walk continues anyway.
                if (!nestedFolder.mkdir() && !nestedFolder.isDirectory()) {
                    LOG.warn("Can't create folder '{}'", nestedFolder.getAbsolutePath());
                }
                // Each subfolder costs one extra list request.
                FileList nestedResult = listFiles("'" + file.getId() + "' in parents");
                downloadedFile = downloadFilesNested(
                        targetFolder,
                        nestedPath + file.getName() + "/",
                        nestedResult,
                        parser
                );
            } else if ("setup.csv".equals(file.getName())) {
                // setup.csv - do nothing
                continue;
            } else if (DOCS_MIME_TYPES.contains(file.getMimeType())) {
                String path = nestedPath + file.getName();
                downloadedFile = downloadFile(file, targetFolder, path, parser, true);
            } else if (UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean()
                    || FileConstants.ALL_EXTENSIONS.contains(extension)
                    || FileConstants.APK_EXTENSIONS.contains(extension)) {
                String path = nestedPath + file.getName();
                downloadedFile = downloadFile(file, targetFolder, path, parser, false);
            } else {
                // Unsupported file - don't download
                continue;
            }

            downloaded.addAll(downloadedFile.getFirst());
            stats.add(downloadedFile.getSecond());
        }

        return new Couple<>(downloaded, stats);
    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before comparing. The trailing
     * separator keeps a sibling like "/content/lobby2" from matching the base "/content/lobby".
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private Couple<List<File>, DownloadStatistics> downloadFile(com.google.api.services.drive.model.File file, String targetFolder, String path,
            FileDataParser parser, boolean exportPdf) throws SQLException {
        // The lookup key is the path relative to the target folder, e.g. "ads/a.jpg", as it
        // appears in setup.csv.
        FileConfig config = parser.getFileDates(path);
        FileData data = null;
        if (config != null) {
            // Expired files return no local file, so downloadFiles treats an existing copy as old.
            if (config.isExpired()) {
                return new Couple<>(
                        Collections.emptyList(),
                        DownloadStatistics.skipped(1)
                );
            }
            // The database path is prefixed with the target folder, unlike the parser key.
            data = config.toFileData(targetFolder + "/" + path);
        }

        File localFile = new File(FileConstants.CONTENT_PATH, targetFolder + "/" + path);
        // Changed, exported, configured or configuration file - we need to download it again
        // Possible issue: If old and new file has the same size, date and is not configuration file
        //                 and has no validity, the new one is not downloaded
        if (exportPdf || !localFile.exists() || file.getSize() == null || localFile.length() != file.getSize()
                || file.getModifiedTime() == null || localFile.lastModified() < file.getModifiedTime().getValue()
                || data != null || parser.isConfigFile(path)) {

            // Download
            try (FileOutputStream out = new FileOutputStream(TEMP_FILE)) {
                downloadFile(file.getId(), out, exportPdf);
            } catch (IOException ex) {
                LOG.warn("Can't download file [id={},name={}] from Google Drive to [{}]",
                        file.getId(), file.getName(), TEMP_FILE, ex);
                // A failed download also reports no local file, so an existing copy is not kept as
                // in use.
                return new Couple<>(Collections.emptyList(), DownloadStatistics.failed(1));
            }

            // Exported files are stored with ".pdf" appended, e.g. "ads/Menu" becomes
            // "ads/Menu.pdf".
            return processFile(targetFolder, new StringBuilder(path).append(exportPdf ? ".pdf" : "").toString(), TEMP_FILE, parser, data);
        }

        // File is not changed, just return it
        return new Couple<>(Collections.singletonList(localFile), DownloadStatistics.notChanged(1));
    }

    /**
     * Writes the file's bytes to out: raw media for ordinary files, a PDF rendering for Google
     * editor files.
     */
    private void downloadFile(String id, FileOutputStream out, boolean exportPdf) throws IOException {
        if (exportPdf) {
            // Export as PDF
            com.google.api.services.drive.model.File file = drive.files().get(id).setFields("exportLinks").execute();
            // Only the exportLinks field is requested, so the returned metadata object carries
            // nothing else.
            String exportLink = file.getExportLinks().get("application/pdf");
            if (exportLink != null) {
                // Export through the direct export link
                DriveRequest<Void> driveRequest = new DriveRequest<Void>(drive, "GET", exportLink, null, Void.class) {
                    @Override
                    public GenericUrl buildHttpRequestUrl() {
                        GenericUrl url = new GenericUrl(exportLink);
                        // The setting holds "key=value" pairs separated by ';'. For "a=1;;b", a=1
                        // is added to the query, the empty entry is skipped, and "b" is ignored
                        // for lacking '='. A value may itself contain '=' since only the first one
                        // splits.
                        String query = UserSettings.GOOGLE_DOCS_CONVERT_PARAMS.getString();
                        if (query != null && !query.isEmpty()) {
                            // Extra conversion parameters as key=value pairs separated by ';'
                            for (String arg : query.split(";")) {
                                if (arg.length() > 0) {
                                    int equals = arg.indexOf('=');
                                    if (equals >= 0) {
                                        url.put(arg.substring(0, equals), arg.substring(equals + 1));
                                    }
                                }
                            }
                        }
                        return url;
                    }
                };
                driveRequest.executeAndDownloadTo(out);
            } else {
                // Export through the Drive API
                drive.files().export(id, "application/pdf").executeMediaAndDownloadTo(out);
            }
        } else {
            drive.files().get(id).executeMediaAndDownloadTo(out);
        }
    }

    /**
     * Only one page of at most 1000 entries is requested and no page token is followed. Trashed
     * items are always excluded. The field list covers exactly what listFolders and downloadFile
     * read.
     */
    private FileList listFiles(String query) throws IOException {
        return drive.files().list()
                .setQ(query + " and trashed = false")
                .setFields("files(id, name, ownedByMe, mimeType, size, modifiedTime)")
                .setPageSize(1000)
                .execute();
    }

    /**
     * Called by the HTTP callback page with the outcome of the browser login; it wakes the thread
     * waiting for the code, if any.
     */
    public static void notifyCode(String error, String code) {
        VERIFICATION_CODE_RECEIVER.notifyCode(error, code);
    }

    public static void openBrowserForAuth(GoogleDriveGrabber grabber, boolean byUser, String url) throws IOException {
        grabber.openInBrowser(url, byUser);
    }

    /**
     * Used as the browser callback of the authorization flow. Without user action a missing or
     * unusable credential fails with an IOException, so background downloads never open a browser.
     */
    private void openInBrowser(String url, boolean byUser) throws IOException {
        if (byUser) {
            PlatformDependentFactory.openInBrowser(url);
        } else {
            throw new IOException("Probably expired or nonexisting token?");
        }
    }

    @Override
    public boolean isAssociatedWithUser() throws IOException {
        // Checks only that a credential is stored for "default-user", not that it is still valid.
        return authorizationFlow.getCredentialDataStore().containsKey("default-user");
    }

    @Override
    public void loginUser() throws IOException {
        LOG.debug("Login for Google Drive");
        // Passing true lets authorization open the browser and block until the code arrives or the
        // wait ends.
        createDrive(true);
    }

    @Override
    public void logoutUser() throws IOException {
        LOG.debug("Logout for Google Drive");
        // Dropping drive as well makes the next createDrive call authorize again instead of
        // reusing the old client.
        authorizationFlow.getCredentialDataStore().delete("default-user");
        drive = null;
    }

    private void createDrive(boolean byUser) throws IOException {
        // The Drive client is built once and reused until a logout resets it.
        if (drive == null) {
            Credential credential = getCredential(byUser);
            drive = new Drive.Builder(httpTransport, JSON_FACTORY, credential)
                    .setApplicationName("Slideshow Digital Signage")
                    .build();
        }
    }

    /**
     * authorize first tries the stored credential for "default-user". Only when none is usable
     * does it ask the receiver for a redirect URI, call openInBrowser and wait for the code to
     * exchange for a token.
     */
    private Credential getCredential(boolean byUser) throws IOException {
        AuthorizationCodeInstalledApp authorizationCodeInstalledApp = new AuthorizationCodeInstalledApp(
                authorizationFlow,
                VERIFICATION_CODE_RECEIVER,
                url -> openInBrowser(url, byUser)
        );
        return authorizationCodeInstalledApp.authorize("default-user");
    }

    /**
     * Hands the authorization code from the HTTP callback thread to the thread inside authorize.
     * The semaphore starts with zero permits, so waitForCode blocks until notifyCode or stop
     * releases it or the wait times out.
     */
    private static class LocalVerificationCodeReceiver implements VerificationCodeReceiver {

        private Semaphore waitUnlessSignaled;
        private String code;
        private String error;

        @Override
        public String getRedirectUri() {
            // A still-pending earlier wait is released so that thread does not stay blocked once a
            // new attempt starts.
            Semaphore waitUnlessSignaled = this.waitUnlessSignaled;
            if (waitUnlessSignaled != null) {
                waitUnlessSignaled.release();
            }
            this.waitUnlessSignaled = new Semaphore(0);
            String port = HttpServer.getActualHttpPort();
            // The port string is appended directly, so it must carry its leading colon; an empty
            // string falls back to port 8080.
            String url = "http://127.0.0.1" + (port.isEmpty() ? ":8080" : port) + "/public/callback/google_drive";
            LOG.info("Using Google Drive login redirect URL: {}", url);
            return url;
        }

        @Override
        public String waitForCode() throws IOException {
            if (waitUnlessSignaled == null) {
                waitUnlessSignaled = new Semaphore(0);
            }
            try {
                // The result of tryAcquire is ignored; after the 8-minute timeout the checks below
                // decide the outcome, and a missing code becomes an IOException.
                waitUnlessSignaled.tryAcquire(8, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
                throw new IOException("Interrupted while waiting for code");
            }
            // Clearing the semaphore means a later notifyCode finds no waiter and is only logged.
            waitUnlessSignaled = null;
            if (error != null) {
                throw new IOException("User authorization failed: " + error);
            }
            String code = this.code;
            if (code == null) {
                throw new IOException("No authorization code received within the time limit");
            }
            return code;
        }

        @Override
        public void stop() {
            // Wakes any thread still waiting and clears the semaphore so a late callback is not
            // taken for this attempt.
            Semaphore waitUnlessSignaled = this.waitUnlessSignaled;
            if (waitUnlessSignaled != null) {
                waitUnlessSignaled.release();
                this.waitUnlessSignaled = null;
            }
        }

        private void notifyCode(String error, String code) {
            Semaphore waitUnlessSignaled = this.waitUnlessSignaled;
            if (waitUnlessSignaled != null) {
                // Error and code are stored before the release so the woken thread reads them
                // after it acquires.
                this.error = error;
                this.code = code;
                waitUnlessSignaled.release();
            } else {
                LOG.warn("Got notify code from Google Auth, but there is no one waiting for it");
            }
        }

    }
}
