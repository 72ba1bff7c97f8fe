package sk.dorvedor.slideshow.downloader;

import text.TextHelpers;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.csv.DontProcessException;
import sk.dorvedor.slideshow.csv.FileConfig;
import sk.dorvedor.slideshow.csv.FileDataParser;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.HttpUtils;

/**
 * Handle WebDAV connection.
 */
public class WebdavCloudGrabber extends AbstractCloudGrabber {

    private static final Logger LOG = LoggerFactory.getLogger(WebdavCloudGrabber.class);
    private static final File TEMP_FILE = new File(TextHelpers.buildTwoStrings(new StringBuilder(), FileConstants.TEMP_PATH, "webdav.tmp"));

    private String host;
    private Sardine sardine;

    /** Creates WebDAV connection. */
    private String createHost(String serverUrl) throws UnsupportedEncodingException, MalformedURLException {
        URL url = new URL(serverUrl);
        String userInfo = url.getUserInfo();

        // Init HTTP client
        sardine = new OkHttpSardine(HttpUtils.getDefaultSlowClient());

        // Authenticate
        if (userInfo != null && userInfo.indexOf(':') >= 0) {
            String[] strs = userInfo.split(":", 2);
            sardine.setCredentials(
                    URLDecoder.decode(strs[0], "UTF-8").replace(' ', '+'),
                    URLDecoder.decode(strs[1], "UTF-8").replace(' ', '+'),
                    true);
        }

        // Set host
        host = url.getProtocol() + "://" + url.getHost() + (url.getPort() == -1 ? "" : TextHelpers.newBuilderFromString(":").append(url.getPort()).toString());
        return url.getPath();
    }

    private Couple<List<File>, DownloadStatistics> downloadFile(DavResource resource, String localFolder, String relativePath,
                                                                FileDataParser fileDataParser) throws SQLException {
        // Process setup.csv file
        FileConfig config = fileDataParser.getFileDates(relativePath);
        FileData fileData = null;
        if (config != null) {
            if (config.isExpired()) {
                return new Couple<>(Collections.emptyList(), DownloadStatistics.skipped(1));
            }
            fileData = config.toFileData(localFolder + '/' + relativePath);
        }
        // Not changed check
        File downloadedFile = new File(FileConstants.CONTENT_PATH, TextHelpers.concatThreeStrings(localFolder, "/", relativePath));
        if (downloadedFile.exists() && downloadedFile.length() == resource.getContentLength()
                && downloadedFile.lastModified() >= resource.getModified().getTime() && fileData == null
                && !fileDataParser.isConfigFile(relativePath)) {
            // Item is probably not changed
            return new Couple<>(Collections.singletonList(downloadedFile), DownloadStatistics.notChanged(1));
        }
        // Download file
        try (FileOutputStream fos = new FileOutputStream(TEMP_FILE)) {
            try (InputStream stream = sardine.get(host + resource.getPath())) {
                IOUtils.copy(stream, fos);
            }
        } catch (IOException ex) {
            LOG.warn("Can't download file [{}] from Dropbox to [{}]", resource.getName(), TEMP_FILE, ex);
            return new Couple<>(Collections.emptyList(), DownloadStatistics.failed(1));
        }
        return super.processFile(localFolder, relativePath, TEMP_FILE, fileDataParser, fileData);
    }

    /**
     * Prochazi jeden balickem rozbalovanych dat a
     * stahuje nove verze souboru.
     */
    private Couple<List<File>, DownloadStatistics> downloadFilesNested(String localFolder, String currentPath, List<DavResource> elements,
                                                                       FileDataParser fileDataParser) throws IOException, SQLException {
        List<File> newFiles = new ArrayList<>();
        DownloadStatistics stat = DownloadStatistics.empty();
        Couple<List<File>, DownloadStatistics> couple;
        // Zpracovat soubory
        for (DavResource child : elements) {
            String extension = FileUtils2.getExtension(child.getName());
            // Podslozka
            if (child.isDirectory()) {
                // Vytvorit adresar
                File folder = new File(FileConstants.CONTENT_PATH, TextHelpers.newBuilderFromThreeStrings(localFolder, "/", currentPath).append(child.getName()).toString());
                if (!folder.mkdir() && !folder.isDirectory()) {
                    LOG.warn("Can't create folder '{}'", folder.getAbsolutePath());
                }
                // Pokracovat v rekurzi
                List<DavResource> children = sardine.list(host + child.getPath());
                removeCurrentFolder(children, child.getPath());
                couple = downloadFilesNested(localFolder, TextHelpers.newBuilderFromString(currentPath).append(child.getName()).append('/').toString(),
                        children, fileDataParser);
                newFiles.addAll(couple.getFirst());
                stat.add(couple.getSecond());
                continue;
                // Preskocit setup.csv
            } else if ("setup.csv".equals(child.getName())) {
                continue;
                // Podporovane typy souboru
            } else if (!UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean()
                    && !FileConstants.ALL_EXTENSIONS.contains(extension)
                    && !FileConstants.APK_EXTENSIONS.contains(extension)) {
                continue;
            }
            // Stahnout soubor
            couple = downloadFile(child, localFolder, TextHelpers.newBuilderFromString(currentPath).append(child.getName()).toString(), fileDataParser);
            newFiles.addAll(couple.getFirst());
            stat.add(couple.getSecond());
        }
        return new Couple<>(newFiles, stat);
    }

    /** WebDAV might contain reference to the current folder, remove it. */
    private void removeCurrentFolder(List<DavResource> results, String remotePath) {
        for (Iterator<DavResource> iterator = results.iterator(); iterator.hasNext(); ) {
            String path = iterator.next().getPath();
            if (path.equals(remotePath) || path.equals(remotePath + "/")) {
                iterator.remove();
            }
        }
    }

    @Override
    public DownloadStatistics downloadFiles(String address, String localFolder, boolean deleteOldFiles) throws IOException, SQLException {
        String remotePath = createHost(address);

        List<DavResource> resources = sardine.list(host + remotePath);
        removeCurrentFolder(resources, remotePath);
        LOG.debug("Downloading {} files from WebDAV folder '{}' into folder '{}'", resources.size(), address, localFolder);

        // Pripravit data
        File localFolderFile = new File(FileConstants.CONTENT_PATH, localFolder);
        Set<File> oldFiles = new HashSet<>(FileUtils.listFiles(localFolderFile, null, true));
        FileDataParser fileDataParser = new FileDataParser(localFolderFile);

        // Zpracovat setup.csv
        for (DavResource resource : resources) {
            if (!resource.isDirectory() && resource.getName().equalsIgnoreCase("setup.csv")) {
                try (InputStream stream = sardine.get(host + resource.getPath())) {
                    try {
                        fileDataParser.parseCsv(stream);
                    } catch (DontProcessException ex) {
                        LOG.warn("Won't unpack WebDAV folder '{}': {}", remotePath, ex.getMessage());
                        return DownloadStatistics.skipped(1);
                    }
                }
                break;
            }
        }

        // Stahnout vsechny soubory
        Couple<List<File>, DownloadStatistics> newFiles = downloadFilesNested(localFolder, "", resources, fileDataParser);

        // Pokud mame vymazat stare soubory
        oldFiles.removeAll(newFiles.getFirst());
        if (deleteOldFiles) {
            deleteFiles(oldFiles);
        }

        // Finalni zpracovani dat
        fileDataParser.finalizeProcessing();

        return newFiles.getSecond();
    }

    @Override
    public String getPrefix() {
        return "webdav";
    }

    @Override
    public String getName() {
        return "WebDAV";
    }

    @Override
    public void loginUser() {
        // Not used
    }

    @Override
    public void logoutUser() {
        // Not used
    }

    @Override
    public List<Couple<String, String>> listFolders() {
        // Not used
        return Collections.emptyList();
    }

    @Override
    public boolean isAssociatedWithUser() {
        return true;
    }
}
