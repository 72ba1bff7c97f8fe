/*
 * Serves an HTML editor form that loads, saves or displays HTML content from the content
 * directory. On GET, process loads the named file into the textarea. On POST, it either queues the
 * submitted content for display on the main item thread for a chosen number of minutes, or writes
 * it back to the named file; which one depends on the submit button that sent the form. An
 * IOException from loading or saving becomes a form error on the file name field.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.FileUtils2;

/**
 * HTML file editor with CKEditor.
 */
public class HtmlEditorFormPage extends AbstractFormPage {

    private String fileName;
    private String content;
    
    public HtmlEditorFormPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("html_editor");
    }

    @Override
    protected void process() {
        // Read before dispatch so that the warning logged in the catch block can include it.
        fileName = params.get("fileName");
        try {
            if (isPost()) {
                processPost();
            } else {
                processGet();
            }
        } catch (IOException ex) {
            LOG.warn("Can't process HTML page with file '{}'", fileName, ex);
            addError("fileName", "file_process_error");
        }
    }
    
    private void processGet() throws IOException {
        // Seeds the length parameter with 1 before the form is written.
        params.put("length", "1");
        // A name that contains .. is not loaded, and an empty or absent name leaves content unset.
        if (fileName != null && !fileName.isEmpty() && !fileName.contains("..")) {
            content = FileUtils2.loadFileToString(FileConstants.CONTENT_PATH + fileName);
        }
    }
    
    private void processPost() throws IOException {
        content = params.get("content");

        // Only the show submit button has a name, so its presence in params marks a display
        // request rather than a save.
        if (params.containsKey("show")) {
            // Show HTML content
            String lengthStr = params.get("length");
            final int length;
            try {
                // A non-numeric length stops here with a field error, and nothing is shown or
                // saved.
                length = Integer.parseInt(lengthStr.trim());
            } catch (NumberFormatException ex) {
                addError("length", Localization.getString("wrong_number_format"));
                return;
            }
            final DisplayItemThread mainItemThread
                    = PlatformDependentFactory.getMainItemThread();
            // Without a main item thread there is nothing to queue the display on, so the request
            // ends with an error.
            if (mainItemThread == null) {
                addError("fileName", "file_process_error");
                return;
            }
            // The queued task shows the content and then sleeps for length minutes converted to
            // milliseconds; for example, 5 gives 5 * 60 * 1000 = 300000 ms.
            mainItemThread.addToRun(() -> {
                mainItemThread.getShowHelper().showHtml(content, null, null, false, -1);
                mainItemThread.sleep(length * 60 * 1000L);
            });
            resultMessage = Localization.getString("message_shown_success");
        } else if (fileName != null && !fileName.isEmpty() && !fileName.contains("..")) {
            // Save HTML page
            FileUtils2.writeStringToFile(new File(FileConstants.CONTENT_PATH + fileName), content);
            resultMessage = Localization.getString("file_saved");
        }
    }

    @Override
    protected void writePage(StringBuilder sb) {
        sb.append("<i>")
                .append(Localization.getString("html_editor_help"))
                .append("</i><form method='post' action='/html_editor'><table>");
        writeFormTableLine(sb, "fileName", "text", Localization.getString("file_name"), null);
        sb.append("<tr><td>").append(Localization.getString("content")).append(":</td>")
                .append("<td><textarea name='content' id='htmlContent'>").append(escapeHTML(content)).append("</textarea></td></tr></table>")
                .append("<input type='submit' class='button' value='").append(Localization.getString("save")).append("'/>");
        sb.append("<table>");
        // The type argument also carries min='1' and size='5': its quote closes the type attribute
        // and adds the two extra attributes.
        writeFormTableLine(sb, "length", "number' min='1' size='5", Localization.getString("show_length_minutes"), null);
        sb.append("</table><input type='submit' name='show' class='button' ")
                .append("value='").append(escapeHTML(Localization.getString("show"))).append("'/>")
                .append("</form>");
        // The editor scripts come after the form, which holds the textarea with id htmlContent.
        sb.append("<script src='/web/ckeditor/ckeditor.js' type='text/javascript'></script>")
                .append("<script>initHtmlEditor();</script>");
    }

}
