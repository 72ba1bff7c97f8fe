/*
 * Reads and writes, as UTF-8 under FileConstants.MAIN_PATH, the trigger script and the trigger
 * workspace JSON. Loading treats a missing file, or one of 10 bytes or fewer, as empty and returns
 * "" for code or "{}" for the workspace.
 */
package sk.dorvedor.slideshow.triggers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

import sk.dorvedor.slideshow.FileConstants;

/**
 * Util class to work with triggers-code.js file.
 */
public class TriggersUtils {

    public static String loadCode() throws IOException {
        File triggersCode = new File(FileConstants.MAIN_PATH, "triggers-code.js");

        // length() counts bytes; the threshold matches the 10-character check in
        // TriggerProcessor.initScriptContext.
        if (triggersCode.exists() && triggersCode.length() > 10) {
            return FileUtils.readFileToString(triggersCode, StandardCharsets.UTF_8);
        } else {
            return "";
        }
    }

    public static String loadWorkspace() throws IOException {
        File triggersWs = new File(FileConstants.MAIN_PATH, "triggers-workspace.json");

        if (triggersWs.exists() && triggersWs.length() > 10) {
            return FileUtils.readFileToString(triggersWs, StandardCharsets.UTF_8);
        } else {
            return "{}";
        }
    }

    public static void saveCode(String code) throws IOException {
        // Overwrites any existing file with the given content.
        FileUtils.write(new File(FileConstants.MAIN_PATH, "triggers-code.js"), code, StandardCharsets.UTF_8);
    }

    public static void saveWorkspace(String workspaceXml) throws IOException {
        FileUtils.write(new File(FileConstants.MAIN_PATH, "triggers-workspace.json"), workspaceXml, StandardCharsets.UTF_8);
    }
}
