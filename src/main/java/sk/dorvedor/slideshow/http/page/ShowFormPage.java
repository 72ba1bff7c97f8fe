/*
 * Handles a web form that puts either a generated text page or one content file or stream on the
 * display. process runs first: on GET it seeds default form values, and on POST it parses the
 * shared length in minutes, then calls processItem when an "item" parameter is present and
 * processTemplate otherwise. processTemplate queues an HTML page on the main display thread, while
 * processItem replaces the current playlist with a one-item wrapper. writePage then renders two
 * separate POST forms, one for each path, using the params and errors recorded during process.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.database.entity.Item;
import sk.dorvedor.slideshow.enums.ItemType;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.gui.DisplayItemThread;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.playlist.SingleItemPlaylistWrapper;
import sk.dorvedor.slideshow.utils.UrlUtils;

/**
 * Shows text message or specified file on the screen.
 */
public class ShowFormPage extends AbstractFormPage {

    public ShowFormPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("show_message");
    }

    @Override
    protected void process() {
        if (isPost()) {
            try {
                final int length;
                try {
                    // A request without a length parameter makes get return null, so trim throws
                    // NullPointerException; the outer catch then reports the generic error instead
                    // of the length field error.
                    length = Integer.parseInt(params.get("length").trim());
                } catch (NumberFormatException e) {
                    addError("length", Localization.getString("wrong_number_format"));
                    // Returning here skips both display paths, so nothing is shown when the length
                    // is not an integer.
                    return;
                }
                // Only the file form has an 'item' field, so its presence tells the two forms
                // apart.
                if (params.containsKey("item")) {
                    processItem(length);
                } else {
                    processTemplate(length);
                }
            } catch (Exception e) {
                LOG.warn("Can't show template", e);
                addError("error", "Nepodarilo sa zobrazi\u0165 oznam");
            }
        } else {
            // These defaults make writePage start with a one-minute length and preselect the
            // 'default' font option.
            params.put("length", "1");
            params.put("fontFamily", "default");
        }
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    private void processTemplate(int length) {
        String text = params.get("text");
        String fontFamily = params.get("fontFamily");

        StringBuilder html = new StringBuilder();
        html.append("<html>");
        html.append("<head>");
        html.append("<style>");
        if (fontFamily.startsWith("* ")) {
            String family = fontFamily.substring(2);
            fontFamily = family.replace('.', '-');
            html.append("@font-face {font-family: ")
                    .append(fontFamily)
                    .append("; src: url(\"file://")
                    .append(FileConstants.FONT_PATH)
                    .append(family)
                    .append("\")} ");
        }
        // The font size shrinks with the square root of the text length so that longer text still
        // fits: 16 characters give 80/4 = 20 vmin, and 100 characters give 8 vmin. Empty text
        // divides by zero and produces Infinity in the CSS.
        double size = 80.0 / Math.sqrt(text.length());
        html.append("*{font-family:")
                .append(fontFamily)
                .append(";font-size:")
                .append(size)
                .append("vmin} body{padding:2%;background-color:white}</style></head><body><center>")
                .append(text)
                .append("</center></body></html>");
        // The string is finished here, so the queued task captures a complete value rather than
        // the builder.
        final String htmlString = html.toString();

        DisplayItemThread mainItemThread = PlatformDependentFactory.getMainItemThread();
        // The task runs later on the display thread, not during this request. It shows the HTML
        // and then holds that thread for length minutes. Because 60000L is a long, the product is
        // computed in long arithmetic.
        mainItemThread.addToRun(() -> {
            mainItemThread.getShowHelper().showHtml(htmlString, null, null, false, -1);
            mainItemThread.sleep(length * 60000L);
        });
        // Success here only means the task was queued, not that it has already been shown.
        resultMessage = Localization.getString("message_shown_success");
    }

    /**
     * Orders to play selected file.
     *
     * @param length duration time
     */
    private void processItem(int length) {
        // The 'type' and 'item' checks both run before anything returns, so the form can show
        // every empty-field error at once.
        String fileName = params.get("item").trim();
        String type = params.get("type");

        if (type == null || type.trim().isEmpty()) {
            addError("type", Localization.getString("type_empty"));
        }
        if (fileName.trim().isEmpty()) {
            addError("item", Localization.getString("file_name_empty"));
        }
        // The existence and URL checks run only when both fields are filled. RANDOM names are
        // resolved relative to CONTENT_PATH, STREAM values must be valid URLs, and any other type
        // skips this step.
        if (!hasAnyErrors()) {
            if ("RANDOM".equals(type)) {
                if (!new File(FileConstants.CONTENT_PATH + fileName).exists()) {
                    addError("item", Localization.getString("file_doesnt_exist"));
                }
            } else if ("STREAM".equals(type)) {
                if (!UrlUtils.isValid(fileName)) {
                    addError("item", Localization.getString("url_invalid"));
                }
            }
        }
        if (!hasAnyErrors()) {
            // ItemType.valueOf throws IllegalArgumentException for a type with no matching
            // constant; process catches it as the generic error.
            Item item = new Item(null, fileName, ItemType.valueOf(type), fileName);
            // Setting a single-item playlist replaces what the main display thread is playing. The
            // wrapper receives the length converted from minutes to seconds.
            PlatformDependentFactory.getMainItemThread()
                    .getCurrentPlaylistResolver()
                    .setPlaylist(new SingleItemPlaylistWrapper(item, length * 60, MusicType.VIDEO));
            resultMessage = Localization.getString("file_shown_success");
        }
    }

    @Override
    protected void writePage(StringBuilder sb) {
        sb.append("<p><i>");
        sb.append(Localization.getString("show_message_help"));
        sb.append("</i></p>");

        sb.append("<h3>");
        sb.append(Localization.getString("text_message"));
        sb.append("</h3>");
        sb.append("<form method='post'><table>");
        // The type argument is spliced into the input's type attribute, so the extra quote and
        // style widen the text box.
        writeFormTableLine(sb, "text", "text' style='width:400px", Localization.getString("text_to_show"));
        writeFormTableLine(sb, "length", "number", Localization.getString("show_length_minutes"));
        sb.append("<tr><td>")
                .append(Localization.getString("font_family"))
                .append(": </td>")
                .append("<td><select name='fontFamily' id='fontFamily'>");
        // The option equal to the current fontFamily parameter is marked selected. After GET this
        // is 'default'; after a POST it is the submitted choice.
        for (String font : PlatformDependentFactory.getAvailableFonts()) {
            sb.append("<option value='")
                    .append(font)
                    .append("' ")
                    .append(font.equals(params.get("fontFamily")) ? "selected" : "")
                    .append(">")
                    .append(StringUtils.capitalize(font))
                    .append("</option>");
        }
        sb.append("</select>")
                .append(getError("fontFamily"))
                .append("</td></tr>");
        sb.append("</table><input type='submit' class='button' value='")
                .append(Localization.getString("show"))
                .append("'/></form><br>");

        sb.append("<h3>");
        sb.append(Localization.getString("show_file"));
        sb.append("</h3>");
        sb.append("<form method='post'><table>");
        // RANDOM is checked by default. Both radio values must match ItemType constant names,
        // because processItem passes them to valueOf.
        sb.append("<tr><td colspan='2'><input type='radio' name='type' value='RANDOM' id='type1' checked='checked'/>");
        sb.append("<label for='type1'>")
                .append(Localization.getString("image_video_from_memory"))
                .append("</label>");
        sb.append("<input type='radio' name='type' value='STREAM' id='type3'/>");
        sb.append("<label for='type3'>")
                .append(Localization.getString("item_type_STREAM"))
                .append("</label>");
        sb.append(getError("type")).append("</td>");
        writeFormTableLine(sb, "item", "text' style='width:400px", Localization.getString("file_name_stream_address"));
        writeFormTableLine(sb, "length", "number", Localization.getString("show_length_minutes"));
        sb.append("</table><input type='submit' class='button' value='")
                .append(Localization.getString("show"))
                .append("'/></form><br>");
    }
}
