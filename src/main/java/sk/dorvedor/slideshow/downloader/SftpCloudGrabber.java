package sk.dorvedor.slideshow.downloader;

import text.TextHelpers;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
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
import sk.dorvedor.slideshow.utils.CryptUtils;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * Handle SFTP connection.
 */
public class SftpCloudGrabber extends AbstractCloudGrabber {

    private static final Logger LOG = LoggerFactory.getLogger(SftpCloudGrabber.class);
    private static final File TEMP_FILE = new File(TextHelpers.buildTwoStrings(new StringBuilder(), FileConstants.TEMP_PATH, "sftp.tmp"));

    private ChannelSftp channel;

    static {
        URL.setURLStreamHandlerFactory(protocol -> {
            if ("sftp".equals(protocol)) {
                return new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) {
                        // This is SFTP stub handler, won't be used
                        return null;
                    }
                };
            }
            return null;
        });
    }

    /** Creates SFTP connection. */
    private String createHost(String sftpAddress) throws JSchException, MalformedURLException {
        URL url = new URL(TextHelpers.concatTwoStrings("sftp://", sftpAddress));
        String userInfo = url.getUserInfo();

        // Parse credentials
        if (userInfo == null || userInfo.indexOf(':') < 0) {
            throw new JSchException(TextHelpers.concatTwoStrings("SFTP address is missing credentials: ", sftpAddress));
        }
        String[] parts = userInfo.split(":", 2);

        // Init API
        JSch jsch = new JSch();
        Session session = jsch.getSession(parts[0], url.getHost(), url.getPort() > 0 ? url.getPort() : 22);
        session.setPassword(CryptUtils.decryptPasswordWithHashBase64(parts[1]));
        session.setConfig("StrictHostKeyChecking", "no");
        session.connect();

        channel = (ChannelSftp) session.openChannel("sftp");
        channel.connect();

        return url.getPath().substring(1);
    }

    private Couple<List<File>, DownloadStatistics> downloadFile(ChannelSftp.LsEntry entry, String remotePath, String localFolder, String relativePath,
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
        // Not changed check (SFTP modification time is in seconds)
        File downloadedFile = new File(FileConstants.CONTENT_PATH, TextHelpers.concatThreeStrings(localFolder, "/", relativePath));
        if (downloadedFile.exists() && downloadedFile.length() == entry.getAttrs().getSize()
                && downloadedFile.lastModified() >= entry.getAttrs().getMTime() * 1000L && fileData == null
                && !fileDataParser.isConfigFile(relativePath)) {
            // Item is probably not changed
            return new Couple<>(Collections.singletonList(downloadedFile), DownloadStatistics.notChanged(1));
        }
        // Download file
        try (FileOutputStream fos = new FileOutputStream(TEMP_FILE)) {
            try (InputStream stream = channel.get(remotePath + '/' + relativePath)) {
                IOUtils.copy(stream, fos);
            }
        } catch (IOException | SftpException ex) {
            LOG.warn("Can't download file [{}] from Dropbox to [{}]", relativePath, TEMP_FILE, ex);
            return new Couple<>(Collections.emptyList(), DownloadStatistics.failed(1));
        }
        return super.processFile(localFolder, relativePath, TEMP_FILE, fileDataParser, fileData);
    }

    /**
     * Prochazi jeden balickem rozbalovanych dat a
     * stahuje nove verze souboru.
     */
    private Couple<List<File>, DownloadStatistics> downloadFilesNested(String localFolder, String remotePath, String currentPath,
                                                                       List<ChannelSftp.LsEntry> elements, FileDataParser fileDataParser)
            throws SftpException, SQLException {
        List<File> newFiles = new ArrayList<>();
        DownloadStatistics stat = DownloadStatistics.empty();
        // Zpracovat soubory
        for (ChannelSftp.LsEntry child : elements) {
            String extension = FileUtils2.getExtension(child.getFilename());
            // Podslozka
            if (child.getAttrs().isDir()) {
                // Vytvorit adresar
                File folder = new File(FileConstants.CONTENT_PATH, TextHelpers.newBuilderFromThreeStrings(localFolder, "/", currentPath).append(child.getFilename()).toString());
                if (!folder.mkdir() && !folder.isDirectory()) {
                    LOG.warn("Can't create folder '{}'", folder.getAbsolutePath());
                }
                // Pokracovat v rekurzi
                EntrySelector selector = new EntrySelector();
                channel.ls(TextHelpers.newBuilderFromThreeStrings(remotePath, "/", currentPath).append(child.getFilename()).toString(),
                        selector);
                Couple<List<File>, DownloadStatistics> couple = downloadFilesNested(localFolder, remotePath, currentPath + child.getFilename() + '/',
                        selector.entryList, fileDataParser);
                newFiles.addAll(couple.getFirst());
                stat.add(couple.getSecond());
                continue;
                // Preskocit setup.csv
            } else if ("setup.csv".equals(child.getFilename())) {
                continue;
                // Podporovane typy souboru
            } else if (!UserSettings.ALLOW_UNSUPPORTED_FILE_TYPES.getBoolean()
                    && !FileConstants.ALL_EXTENSIONS.contains(extension)
                    && !FileConstants.APK_EXTENSIONS.contains(extension)) {
                continue;
            }
            // Stahnout soubor
            Couple<List<File>, DownloadStatistics> downloadFiles = downloadFile(child, remotePath, localFolder,
                    TextHelpers.newBuilderFromString(currentPath).append(child.getFilename()).toString(), fileDataParser);
            newFiles.addAll(downloadFiles.getFirst());
            stat.add(downloadFiles.getSecond());
        }
        return new Couple<>(newFiles, stat);
    }

    @Override
    public DownloadStatistics downloadFiles(String sftpAddress, String localFolder, boolean deleteOldFiles)
            throws JSchException, SftpException, IOException, SQLException {
        String remotePath = createHost(sftpAddress);
        try {
            return downloadFolder(sftpAddress, remotePath, localFolder, deleteOldFiles);
        } finally {
            // Close the SSH connection of this run
            channel.getSession().disconnect();
        }
    }

    private DownloadStatistics downloadFolder(String sftpAddress, String remotePath, String localFolder, boolean deleteOldFiles)
            throws SftpException, IOException, SQLException {
        EntrySelector selector = new EntrySelector();
        channel.ls(remotePath, selector);
        LOG.debug("Downloading {} files from SFTP folder '{}' into folder '{}'", selector.entryList.size(), sftpAddress, localFolder);

        // Pripravit data
        File localFolderFile = new File(FileConstants.CONTENT_PATH, localFolder);
        Set<File> oldFiles = new HashSet<>(FileUtils.listFiles(localFolderFile, null, true));
        FileDataParser fileDataParser = new FileDataParser(localFolderFile);

        // Zpracovat setup.csv
        for (ChannelSftp.LsEntry entry : selector.entryList) {
            if (!entry.getAttrs().isDir() && entry.getFilename().equalsIgnoreCase("setup.csv")) {
                try (InputStream stream = channel.get(TextHelpers.newBuilderFromTwoStrings(remotePath, "/").append(entry.getFilename()).toString())) {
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
        Couple<List<File>, DownloadStatistics> newFiles = downloadFilesNested(localFolder, remotePath, "", selector.entryList, fileDataParser);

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
        return "sftp";
    }

    @Override
    public String getName() {
        return "SFTP";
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

    private static class EntrySelector implements ChannelSftp.LsEntrySelector {

        private final List<ChannelSftp.LsEntry> entryList = new ArrayList<>();

        @Override
        public int select(ChannelSftp.LsEntry entry) {
            String filename = entry.getFilename();
            if (!filename.equals(".") && !filename.equals("..")) {
                entryList.add(entry);
            }
            return CONTINUE;
        }

    }

}
