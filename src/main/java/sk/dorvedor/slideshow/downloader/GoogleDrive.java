/*
 * Synchronizes a Google Drive folder into a local content folder, authorizing through the OAuth
 * installed-app flow and keeping its tokens on disk under the internal path. The Drive client is
 * built lazily by ensureAuthorized, and every query and download goes through it, so each public
 * operation calls that method first. downloadFiles reads an optional setup.csv that can abort the
 * whole sync, then downloadFolder walks the remote tree recursively, writing each accepted file
 * into one temp file before moving or unzipping it. Local files the sync did not produce can then
 * be deleted. The authorization code arrives from the local HTTP server through notifyCode, which
 * hands it to the waiting receiver.
 */
package sk.dorvedor.slideshow.downloader;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.extensions.java6.auth.oauth2.AuthorizationCodeInstalledApp;
import com.google.api.client.extensions.java6.auth.oauth2.VerificationCodeReceiver;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.store.FileDataStoreFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.csv.DontProcessException;
import sk.dorvedor.slideshow.csv.FileDataParser;
import sk.dorvedor.slideshow.csv.FileDataParser.FileDates;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.ZipUtils;

import static sk.dorvedor.slideshow.FileConstants.ALL_EXTENSIONS;
import static sk.dorvedor.slideshow.FileConstants.ARCHIVE_EXTENSIONS;
import static sk.dorvedor.slideshow.FileConstants.CONTENT_PATH;
import static sk.dorvedor.slideshow.FileConstants.INTERNAL_PATH;
import static sk.dorvedor.slideshow.FileConstants.TEMP_PATH;
import static sk.dorvedor.slideshow.http.page.AbstractFormPage.escapeHTML;

public class GoogleDrive {

  private static final Logger log = LoggerFactory.getLogger(GoogleDrive.class);
  private static final JsonFactory jsonFactory = JacksonFactory.getDefaultInstance();
  private static final List<String> scopes = Collections.singletonList(DriveScopes.DRIVE_READONLY);
  /**
   * Every download lands here first and is moved, unpacked or deleted before the next item is
   * fetched, so one path serves a whole sequential sync.
   */
  private static final File tempFile = new File(TEMP_PATH + "drive.tmp");
  private static final String tokensPath = INTERNAL_PATH + "/tokens";
  /**
   * Static so that the static notifyCode can reach whichever authorization flow is currently
   * waiting for a code.
   */
  private static final LocalVerificationCodeReceiver codeReceiver = new LocalVerificationCodeReceiver();
  private static final GoogleClientSecrets clientSecrets;

  static {
    // Loaded once at class initialization, and a read failure is rethrown unchecked, so the class
    // cannot be used without this resource.
    try (InputStream in = GoogleDrive.class.getClassLoader().getResourceAsStream("google-credentials.json")) {
      clientSecrets = GoogleClientSecrets.load(jsonFactory, new InputStreamReader(in));
    } catch (IOException e) {
      throw new RuntimeException("Can't load Google client secrets", e);
    }
  }

  private final NetHttpTransport httpTransport;
  private final GoogleAuthorizationCodeFlow authorizationFlow;
  /**
   * Stays null until ensureAuthorized succeeds; queryFiles and the downloads dereference it, so
   * they must run after that call.
   */
  private Drive drive;

  public GoogleDrive() {
    httpTransport = new NetHttpTransport();
    try {
      // Offline access makes the flow store a refresh token under tokensPath, so later runs can
      // authorize without opening a browser.
      authorizationFlow = new GoogleAuthorizationCodeFlow.Builder(httpTransport, jsonFactory, clientSecrets, scopes)
          .setDataStoreFactory(new FileDataStoreFactory(new java.io.File(tokensPath)))
          .setAccessType("offline").build();
    } catch (IOException e) {
      throw new RuntimeException("Can't load Google Drive data", e);
    }
  }

  /**
   * Receives the error and code parameters of the OAuth callback; the receiver drops them unless
   * an authorization is waiting.
   */
  public static void notifyCode(String error, String code) {
    LocalVerificationCodeReceiver.deliverCode(codeReceiver, error, code);
  }

  public boolean isAssociatedWithUser() throws IOException {
    // Only checks that a credential is stored under "default-user"; it does not test whether the
    // token still works.
    return authorizationFlow.getCredentialDataStore().containsKey("default-user");
  }

  public List<Couple<String, String>> listFolders() throws IOException {
    // Non-interactive, so without a usable stored credential onAuthorizationUrl throws instead of
    // opening a browser.
    ensureAuthorized(false);

    // Matches every non-trashed folder visible to the account, not only top-level ones; names are
    // HTML-escaped and get " (shared)" when the user does not own them.
    final FileList files = queryFiles("mimeType = 'application/vnd.google-apps.folder'");
    final List<Couple<String, String>> list = new ArrayList<>();
    if (files.getFiles() != null) {
      for (com.google.api.services.drive.model.File file : files.getFiles()) {
        list.add(new Couple<>(file.getId(), escapeHTML(file.getName())
            + (file.getOwnedByMe() ? "" : " (shared)")));
      }
    }
    return list;
  }

  public void loginUser() throws IOException {
    // Interactive: opens the consent page and blocks until the callback delivers a code.
    ensureAuthorized(true);
  }

  public void logoutUser() throws IOException {
    authorizationFlow.getCredentialDataStore().delete("default-user");
  }

  /**
   * Returns how many local files this sync wrote or kept; when deleteOthers is set, every other
   * file under the local folder is removed.
   */
  public int downloadFiles(String remoteFolderId, String localFolderName, boolean deleteOthers) throws IOException {
    log.debug("Synchronizing with Google Drive");
    ensureAuthorized(false);

    // Only direct children are listed here; subfolders are queried during the recursion in
    // downloadFolder.
    final FileList files = queryFiles("'" + remoteFolderId + "' in parents");
    log.debug("Downloading {} files from Google Drive into folder '{}'", files.getFiles().size(), localFolderName);

    final File contentFolder = new File(CONTENT_PATH, localFolderName);
    // Recursive snapshot of the local folder taken before downloading; whatever this sync does not
    // write or keep stays in the set as a deletion candidate.
    final Set<File> oldFiles = new HashSet<>(FileUtils.listFiles(contentFolder, null, true));
    FileDataParser parser = new FileDataParser(contentFolder);

    for (com.google.api.services.drive.model.File file : files.getFiles()) {
      // Only the first setup.csv among the direct children is parsed, and before downloadFolder,
      // so play dates and configuration are known when files are processed. DontProcessException
      // returns 0 before anything is downloaded or deleted.
      if (file.getName().equals("setup.csv")) {
        // Parse CSV file
        try (InputStream in = drive.files().get(file.getId()).executeMediaAsInputStream()) {
          parser.parseCsv(in);
        } catch (DontProcessException e) {
          log.warn("Won't unpack Google Drive folder '{}': {}", remoteFolderId, e.getMessage());
          return 0;
        }
        break;
      }
    }

    final List<File> unpackedFiles = downloadFolder(localFolderName, "", files, parser);
    oldFiles.removeAll(unpackedFiles);

    if (deleteOthers) {
      for (File file : oldFiles) {
        try {
          FileUtils.forceDelete(file);
        } catch (IOException e) {
          // A failed delete is only reported when the file still exists.
          if (file.exists()) {
            log.warn("Can't delete file \"{}\"", file.getAbsoluteFile());
          }
        }
      }
    }
    // Counts kept copies after failed downloads and every unpacked archive entry, but no folders
    // and no files consumed as configuration.
    return unpackedFiles.size();
  }

  private void ensureAuthorized(boolean interactive) throws IOException {
    if (drive == null) {
      // authorize first loads the stored "default-user" credential; only when none is usable does
      // it request a redirect URI and call onAuthorizationUrl. If that throws, drive stays null
      // and the next call retries.
      final Credential credential = new AuthorizationCodeInstalledApp(authorizationFlow, codeReceiver, (url) -> onAuthorizationUrl(interactive, url))
          .authorize("default-user");
      drive = new Drive.Builder(httpTransport, jsonFactory, credential)
          .setApplicationName("Slideshow Digital Signage")
          .build();
    }
  }

  /**
   * relativePath is empty at the top level and otherwise ends with "/", so appending an item name
   * yields a path relative to the local folder.
   */
  private List<File> downloadFolder(String localFolderName, String relativePath, FileList fileList,
                                    FileDataParser parser) throws IOException {
    final List<File> unpackedFiles = new ArrayList<>();
    final File baseFolder = new File(CONTENT_PATH, localFolderName);

    for (com.google.api.services.drive.model.File item : fileList.getFiles()) {
      final String ext = FileUtils2.getExtension(item.getName());

      if ("application/vnd.google-apps.folder".equals(item.getMimeType())) {
        // Create folder
        File newFolder = new File(CONTENT_PATH, localFolderName + "/" + relativePath + item.getName());
        // Drive names may contain ".." or separators; the canonical check rejects any path that
        // would resolve outside the local folder.
        if (!isInsideFolder(baseFolder, newFolder)) {
          log.warn("Skipping Google Drive folder with invalid name '{}'", item.getName());
          continue;
        }
        // mkdir returns false when the folder already exists, so a warning is logged only when it
        // is still not a directory; recursion continues either way.
        if (!newFolder.mkdir() && !newFolder.isDirectory()) {
          log.warn("Can't create folder '{}'", newFolder.getAbsolutePath());
        }
        final FileList nextList = queryFiles("'" + item.getId() + "' in parents");
        unpackedFiles.addAll(downloadFolder(localFolderName, relativePath + item.getName() + "/", nextList, parser));
      } else if (ALL_EXTENSIONS.contains(ext)) {
        final String fileId = item.getId();
        final String newRelativePath;

        final String relativeName = relativePath + item.getName();
        newRelativePath = relativePath + item.getName();

        final FileData fileData;

        if (!isInsideFolder(baseFolder, new File(CONTENT_PATH, localFolderName + "/" + newRelativePath))) {
          log.warn("Skipping Google Drive file with invalid name '{}'", item.getName());
          continue;
        }

        // Check if file should be processed
        final FileDates fileDates = parser.getFileDates(relativeName);
        // Worked case: a playStart of tomorrow skips the file without counting it, so an older
        // local copy is deleted when deleteOthers is set. A playEnd yields a FileData row keyed
        // like "folder/sub/a.jpg".
        if (fileDates != null) {
          final Date now = new Date();
          if ((fileDates.getPlayStart() != null && fileDates.getPlayStart().after(now))
              || (fileDates.getPlayEnd() != null && fileDates.getPlayEnd().before(now))) {
            continue;
          }
          fileData = fileDates.getPlayEnd() != null
              ? new FileData(localFolderName + "/" + relativeName, fileDates.getPlayEnd(), null)
              : null;
        } else {
          fileData = null;
        }

        final File oldFile = new File(CONTENT_PATH, localFolderName + "/" + newRelativePath);
        // Download file into temporary file
        try (FileOutputStream os = new FileOutputStream(tempFile)) {
          drive.files().get(fileId).executeMediaAndDownloadTo(os);
        } catch (IOException e) {
          log.warn("Can't download file [id=" + fileId + "] from Google Drive to [" + tempFile + "]", e);
          // On a failed download an existing local copy is counted, so deleteOthers keeps it.
          if (oldFile.isFile()) {
            unpackedFiles.add(oldFile);
          }
          continue;
        }

        // Files consumed by the parser as configuration are not kept
        if (parser.checkConfig(newRelativePath, tempFile)) {
          tempFile.delete();
          continue;
        }

        // File is clear to use - unpack or move it
        if (ARCHIVE_EXTENSIONS.contains(FileUtils2.getExtension(newRelativePath))) {
          // Unzip file
          unpackedFiles.addAll(ZipUtils.unpack(tempFile, oldFile.getParentFile()));
        } else {
          // Move file to it's location
          oldFile.delete();
          // Any existing copy was deleted just above so that the fresh download takes its place.
          AbstractCloudGrabber.moveFile(tempFile, oldFile);
          unpackedFiles.add(oldFile);
          if (fileData != null) {
            try {
              // A database failure is only logged; the file stays in place and counted.
              FileDataDao.getInstance().createOrUpdate(fileData);
            } catch (SQLException e) {
              log.error("Can't save file data of '{}'", oldFile, e);
            }
          }
        }
      }
    }

    return unpackedFiles;
  }

  /**
   * Canonical paths resolve ".." and links before comparing. The appended separator stops
   * "/content/foo" from matching "/content/foobar/x", and it also makes the base folder itself
   * count as outside.
   */
  private static boolean isInsideFolder(File folder, File file) throws IOException {
    String folderPath = folder.getCanonicalPath();
    if (!folderPath.endsWith(File.separator)) {
      folderPath += File.separator;
    }
    return file.getCanonicalPath().startsWith(folderPath);
  }

  private FileList queryFiles(String query) throws IOException {
    final Drive.Files.List request = drive.files()
        .list();
    // Trashed items are excluded, and only the four fields read elsewhere are requested.
    request.setQ(query + " and trashed = false");
    return request.setFields("files(id, name, ownedByMe, mimeType)")
        .execute();
  }

  /**
   * Passed to the installed-app flow as its browser callback; throwing in non-interactive mode
   * aborts authorization so a background sync never opens a browser.
   */
  public void onAuthorizationUrl(boolean interactive, String url) throws IOException {
    if (interactive) {
      PlatformDependentFactory.openInBrowser(url);
    } else {
      throw new IOException("Probably expired token?");
    }
  }

  /**
   * Hands the code from the HTTP callback thread to the OAuth thread blocked in waitForCode
   * through a zero-permit semaphore.
   */
  private static class LocalVerificationCodeReceiver implements VerificationCodeReceiver {

    private String code;
    private String error;

    private Semaphore waiter;

    static void deliverCode(LocalVerificationCodeReceiver receiver,
                            String error, String code) {
      // A null waiter means no authorization is in progress, so the delivered values are dropped.
      if (receiver.waiter != null) {
        receiver.error = error;
        receiver.code = code;
        receiver.waiter.release();
      } else {
        log.warn("Got notify code from Google Auth, but there is no one waiting for it");
      }
    }

    @Override
    public String getRedirectUri() {
      // Wakes any thread still waiting from an earlier attempt before a fresh semaphore replaces
      // it.
      if (waiter != null) {
        waiter.release();
      }
      waiter = new Semaphore(0);
      // The port string is concatenated directly, so it carries its leading colon like the ":8080"
      // default.
      return "http://127.0.0.1" + (HttpServer.getActualHttpPort().isEmpty() ? ":8080" : HttpServer.getActualHttpPort()) + "/public/callback/google_drive";
    }

    @Override
    public void stop() {
      if (waiter != null) {
        waiter.release();
        waiter = null;
      }
    }

    @Override
    public String waitForCode() throws IOException {
      try {
        // Blocks until deliverCode releases a permit, for at most two minutes.
        waiter.tryAcquire(2, TimeUnit.MINUTES);
      } catch (InterruptedException e) {
        throw new IOException("Interrupted while waiting for code");
      }
      waiter = null;
      // A reported error takes precedence over any code that arrived with it.
      if (error != null) {
        throw new IOException("User authorization failed: " + error);
      }
      return code;
    }
  }
}
