/*
 * Accepts an uploaded APK through a multipart form and installs it as an app update. process
 * checks the extension and a minimum size, then uses checkApkFile to confirm the archive carries
 * git.properties describing a build different from the running one. It then moves the upload to
 * TEMP_PATH/slideshow.apk and calls updateApk. updateApk first tries the platform update hook;
 * otherwise it writes and runs a shell script that installs the file with pm and restarts the app.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.io.FileUtils;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.FileUtils2;
import sk.dorvedor.slideshow.utils.Shell;

/**
 * Updates APK file.
 */
public class UpdateFormPage extends AbstractFormPage {

    public UpdateFormPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        super(method, params, files);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("update_app");
    }

    @Override
    protected void process() {
        if (!isPost()) {
            return;
        }
        // files maps the form field to the server-side temporary path, while params holds the
        // client's file name. The extension is therefore read from params and the size from the
        // file.
        File receivedFile = new File(files.get("file"));
        try {
            String extension = FileUtils2.getExtension(params.get("file"));
            if (!extension.equals("apk")) {
                addError("file", Localization.getString("update_wrong_extension"));
                return;
            }
            // 5 * 1000 * 1000 bytes is 5 MB; smaller files are rejected before the archive is
            // opened.
            if (receivedFile.length() < 5 * 1000 * 1000) {
                addError("file", Localization.getString("update_too_small"));
                return;
            }
            // A false result means the upload is the same build. An unrecognized archive throws
            // instead and is handled by the generic catch.
            if (!checkApkFile(receivedFile)) {
                addError("file", Localization.getString("update_same_version"));
                return;
            }
            File dstFile = new File(FileConstants.TEMP_PATH, "slideshow.apk");
            // The previous file is deleted first because FileUtils.moveFile fails when the
            // destination already exists.
            dstFile.delete();
            FileUtils.moveFile(receivedFile, dstFile);
            Shell.Response response = updateApk(dstFile);
            // A result of 0 counts as success, and the platform hook path always reports 0.
            if (response.getResult() == 0) {
                resultMessage = Localization.getString("update_success");
            } else {
                addError("file", Localization.getString("update_error") + ": " + response.getStderr());
            }
        } catch (InterruptedException e) {
            LOG.warn("Can't update APK file", e);
            addError("file", Localization.getString("update_error") + ": " + e.getMessage());
            // Restores the interrupt flag after the error has been recorded.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.warn("Can't update APK file", e);
            addError("file", Localization.getString("update_error") + ": " + e.getMessage());
        } finally {
            // After a successful move the received path no longer exists, so this delete only
            // removes uploads that were rejected or failed before the move.
            receivedFile.delete();
        }
    }

    /**
     * Checks same app and different version.
     */
    public static boolean checkApkFile(File file) throws IOException, ArchiveException {
        // Opens the file as whatever archive type ArchiveStreamFactory detects, then scans the
        // entries for one named exactly git.properties at the archive root.
        try (FileInputStream fis = new FileInputStream(file);
             ArchiveInputStream ais = new ArchiveStreamFactory().createArchiveInputStream(new BufferedInputStream(fis))) {
            ArchiveEntry entry;
            while ((entry = ais.getNextEntry()) != null) {
                if (entry.getName().equals("git.properties")) {
                    Properties properties = new Properties();
                    // The properties are read directly from the archive stream, which is
                    // positioned at the current entry's content.
                    properties.load(ais);
                    // A missing property is concatenated as the text 'null', so such a file still
                    // compares as a different version.
                    String newVersion = properties.getProperty("git.commit.id") + " / " + properties.getProperty("git.build.time");
                    if (!newVersion.equals(BuildInfo.BUILD)) {
                        LOG.info("Preparing update from version '{}' to version '{}'", BuildInfo.BUILD, newVersion);
                        return true;
                    } else {
                        return false;
                    }
                }
            }
            // Reached only when no entry is named git.properties.
            throw new IOException("Unrecognized APK file (maybe different app?)");
        }
    }

    /**
     * Updates APK file.
     */
    public static Shell.Response updateApk(File path) throws IOException, InterruptedException {
        String pathStr = path.getAbsolutePath();
        // A true return means the platform hook handled the install, so a success response is
        // built without running any shell.
        if (PlatformDependentFactory.update(pathStr)) {
            return new Shell.Response(0, "", "");
        } else {
            File updateScript = new File(PlatformDependentFactory.getCacheDir(), "install.sh");
            String updateScriptStr = updateScript.getAbsolutePath();
            // The script runs in the background under nohup and logs to
            // /data/local/tmp/slideshow-update.txt. It writes its own PID into the first
            // cgroup.procs found under each of two cgroup paths, then installs with pm install -r
            // -d (replace, allow downgrade). After a two-second wait it starts StartupActivity,
            // and it removes the APK only if that start succeeds.
            FileUtils.write(updateScript, "#!/system/bin/sh\n" +
                    "nohup sh -c 'date; echo Handling cgroup;" +
                    "files=(/sys/fs/cgroup/uid_0/pid_*); echo $$ | tee ${files[0]}/cgroup.procs; " +
                    "files=(/acct/uid_1000/pid_*); echo $$ | tee ${files[0]}/cgroup.procs; echo Installing APK; " +
                    "pm install -d -r \"" + pathStr + "\"; echo Waiting; sleep 2; echo Starting app; " +
                    "am start -n sk.dorvedor.slideshow/sk.dorvedor.slideshow.StartupActivity && echo Cleaning up && rm \"" +
                    pathStr +
                    "\"' > /data/local/tmp/slideshow-update.txt 2>&1 &\n", StandardCharsets.UTF_8);
            // chmod makes the script executable and the script runs in the same shell call.
            // Because the script backgrounds its work, this response reflects the launch, not the
            // finished install.
            Shell.Response response = Shell.processWithOutput("chmod 777 " + updateScriptStr + "; " + updateScriptStr);
            LOG.info("Updating APK: {}", response);
            return response;
        }
    }

    @Override
    protected void writePage(StringBuilder sb) {
        // The warning appears only when neither root access nor device-admin status is available.
        if (!Shell.isRootEnabled() && !PlatformDependentFactory.isDeviceAdminApp()) {
            sb.append("<div class='infoBubble'>")
                    .append(Localization.getString("not_rooted_warning"))
                    .append("</div><br>");
        }
        sb.append("<i>")
                .append(Localization.getString("update_help"))
                .append("</i><br><b>")
                .append(Localization.getString("update_warning"))
                .append("</b><br><br>")
                .append(Localization.getString("current_version"))
                .append(": ")
                .append(BuildInfo.VERSION)
                .append("<br>")
                .append("<form method='post' enctype='multipart/form-data'>")
                .append("<label for='file'>")
                .append(Localization.getString("new_apk_file"))
                .append(": </label><input type='file' name='file' id='file' accept='.apk'/>")
                .append("<input type='submit' class='button' value='")
                .append(Localization.getString("update"))
                .append("'/>")
                .append(getError("file"))
                .append("</form>");
    }
}
