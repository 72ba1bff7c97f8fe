package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.Map;

import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.Shell;

/**
 * Shell console: runs a command (as root when the device allows it) and shows its output.
 */
public class ShellFormPage extends AbstractFormPage {

    /**
     * A command still running after this many milliseconds is killed.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Kept escaped because it goes into the value attribute and the output header; empty until a
     * command runs.
     */
    private String escapedCommand = "";
    private String output;

    public ShellFormPage(final NanoHTTPD.Method method, final Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("shell_console");
    }

    @Override
    protected void process() {
        final String command = params.get("text");
        // A GET or an empty command runs nothing and leaves output null, so no result block is
        // written.
        if (isPost() && command != null && !command.isEmpty()) {
            escapedCommand = escapeHTML(command);
            try {
                LOG.info("Running shell command from web interface: {}", command);
                // Error output goes to the standard output, so both are shown in order
                final Shell.Response response = Shell.processWithOutput("exec 2>&1; " + command, false, TIMEOUT);
                output = "<div class='logs'>" + escapeHTML(response.getStdout()).replace("\n", "<br>")
                        + "<span style='color:#700'>" + escapeHTML(response.getStderr()).replace("\n", "<br>")
                        + "</span></div><br>Exit code: " + response.getResult();
            } catch (IOException e) {
                addError(ROOT_ERROR, escapeHTML(e.toString()));
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the thread handling the request still sees it.
                Thread.currentThread().interrupt();
                addError(ROOT_ERROR, escapeHTML(e.toString()));
            }
        }
    }

    @Override
    protected void writePage(final StringBuilder sb) {
        sb.append("<form method='post'><input type='text' class='textbox' name='text' style='width:550px' autofocus='true' value='");
        sb.append(escapedCommand);
        sb.append("'/><input type='submit' class='button' value='");
        sb.append(Localization.getString("send"));
        sb.append("'/></form>");
        if (output != null) {
            sb.append("<br><b>$ ").append(escapedCommand).append("</b><br><br>").append(output);
        }
    }
}
