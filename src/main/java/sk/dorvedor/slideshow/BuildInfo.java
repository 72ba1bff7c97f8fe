/*
 * Computes build metadata once, when the class is first used, from a git.properties resource on
 * the classpath, and derives the version, build label, compact build date, beta flag and
 * user-agent suffix from it. A failed read throws, so class initialization fails and every later
 * access to the class fails with it. setupUserAgent is not run by the static block; it must be
 * called explicitly to publish a user-agent string through the http.agent system property.
 */
package sk.dorvedor.slideshow;

import java.io.IOException;
import java.util.Properties;

import sk.dorvedor.slideshow.localization.Language;
import sk.dorvedor.slideshow.settings.UserSettings;

public class BuildInfo {

    /**
     * Default language
     */
    public static final Language DEFAULT_LANGUAGE = Language.ENGLISH;

    /**
     * URL or IP address of server with provisioning.
     */
    public static final String PROVISIONING_SERVER_URL = null;

    /**
     * Global password for opening zip files in content
     */
    public static final String GLOBAL_ZIP_PASSWORD = null;

    public static final String VERSION;
    public static final String BUILD;
    public static final String BUILD_DATE;
    public static final String USER_AGENT_SUFFIX;
    public static final boolean IS_BETA;
    public static String USER_AGENT;

    static {
        Properties gitProperties = new Properties();
        try {
            gitProperties.load(BuildInfo.class.getResourceAsStream("/git.properties"));
        } catch (IOException ex) {
            throw new RuntimeException("Can't load git.info", ex);
        }
        final String buildTime = gitProperties.getProperty("git.build.time");
        final String buildVersion = gitProperties.getProperty("git.build.version");
        final String commitId = gitProperties.getProperty("git.commit.id");
        final String suffix = "";
        // With suffix empty, VERSION is just the build version; a non-empty suffix would be
        // appended after a dash.
        VERSION = buildVersion + (suffix.isEmpty() ? "" : "-" + suffix);
        BUILD = commitId + " / " + buildTime;
        // Keeps the time up to one character past its last dot, then drops colons, dashes, the T
        // and the dot, leaving a run of digits; without a dot, lastIndexOf gives -1 and only the
        // first character survives.
        BUILD_DATE = buildTime.substring(0, buildTime.lastIndexOf('.') + 2)
                .replace(":", "")
                .replace("-", "")
                .replace("T", "")
                .replace(".", "");
        IS_BETA = buildVersion.contains("-BETA");
        USER_AGENT_SUFFIX = " Slideshow/" + buildVersion;
    }

    /**
     * Sets up default user agent string
     */
    public static void setupUserAgent() {
        String agent = System.getProperty("http.agent");
        // The Slideshow/ check keeps the marker from being added twice on repeated calls; a
        // non-empty custom agent from settings replaces the system property, while USER_AGENT
        // still keeps the built value.
        if (agent == null || !agent.contains("Slideshow/")) {
            USER_AGENT = "Slideshow/" + VERSION + " " + agent;
            String customUserAgent = UserSettings.REQUEST_USER_AGENT.getString();
            System.setProperty("http.agent",
                    customUserAgent == null || customUserAgent.isEmpty() ? USER_AGENT : customUserAgent);
        } else {
            USER_AGENT = agent;
        }
    }

    private BuildInfo() {
    }

}
