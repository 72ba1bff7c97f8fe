package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.localization.Localization;

/**
 * Abstract implementation of pages with forms.
 */
public abstract class AbstractFormPage {

    /**
     * Key for a page-wide error, shown in the error bubble rather than beside a field.
     */
    protected static final String ROOT_ERROR = "_ROOT_"; //$NON-NLS-1$
    protected static final Logger LOG = LoggerFactory.getLogger(AbstractFormPage.class);
    private final Map<String, String> errors = new HashMap<>();

    protected final Map<String, String> params;
    protected final Map<String, String> files;
    protected final NanoHTTPD.Method method;

    //Vysledky metody processPost
    protected String resultMessage;
    protected String redirectTo;

    /**
     * Adds link <code>[?]</code> with help text.
     */
    protected void appendHelp(StringBuilder sb, String help) {
        sb.append("<span class='tooltip'><span class='link'>?</span><span class='tooltip-content'>"); //$NON-NLS-1$
        sb.append(help);
        sb.append("</span></span> "); //$NON-NLS-1$
    }

    protected boolean isGet() {
        return method == NanoHTTPD.Method.GET;
    }

    protected boolean isPost() {
        return method == NanoHTTPD.Method.POST;
    }

    /**
     * Returns the error formatted for output, or "", if there is no error.
     *
     * @param field parameter
     */
    protected String getError(String field) {
        if (errors.containsKey(field)) {
            return "<span class='error'>" + errors.get(field) + "</span>"; //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * Processes the POST and GET data in derived object.
     */
    protected abstract void process();

    /**
     * Returns the header of the page. It is wrapped in an h2 element automatically.
     */
    protected abstract String getPageHeader();

    /**
     * Writes the page content below the header and the result or error message.
     */
    protected abstract void writePage(StringBuilder sb);

    /**
     * Order matters: process() runs first because it sets redirectTo, resultMessage and errors,
     * which decide what is rendered below.
     */
    public String getPage() {
        //Zavolaj spracovanie POST dat
        process();

        //Vypis HTML
        StringBuilder sb;
        // A redirect returns only the "redirect:" prefix and target; the header and writePage()
        // are skipped entirely.
        if (redirectTo != null) {
            sb = new StringBuilder("redirect:"); //$NON-NLS-1$
            sb.append(redirectTo);
        } else {
            sb = new StringBuilder("<h2>"); //$NON-NLS-1$
            sb.append(getPageHeader());
            sb.append("</h2>\n"); //$NON-NLS-1$

            // Errors take precedence: the result message is hidden whenever any error was added.
            if (!hasAnyErrors() && resultMessage != null) {
                //Ak tam su nejake vysledky, zobraz ich
                sb.append("<div><div class='okBubble'>"); //$NON-NLS-1$
                sb.append(resultMessage);
                sb.append("</div></div>\n"); //$NON-NLS-1$
            } else if (hasAnyErrors()) {
                sb.append("<div><div class='errorBubble'>"); //$NON-NLS-1$
                //Vypis root error ak existuje, inak vypis nejaku chybu pri processovani stranky
                String rootError = errors.get(ROOT_ERROR);
                // When only field errors exist, the bubble shows a generic processing message
                // instead.
                if (rootError == null) {
                    rootError = Localization.getString("error_processing"); //$NON-NLS-1$
                }
                sb.append(rootError);
                sb.append("</div></div>\n"); //$NON-NLS-1$
            }

            //Vygeneruj stranku
            writePage(sb);
        }
        return sb.toString();
    }

    /**
     * Adds an error.
     *
     * @param field parameter for which the error occured.
     * @param text error text
     */
    protected void addError(String field, String text) {
        // A second error for the same field replaces the first.
        errors.put(field, text);
    }

    /**
     * Returns the error status of a parameter.
     */
    protected String hasError(String field) {
        return errors.containsKey(field) ? "error" : ""; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Returns <code>true</code> if there is at least one error
     */
    protected boolean hasAnyErrors() {
        return !errors.isEmpty();
    }

    public AbstractFormPage(NanoHTTPD.Method method, Map<String, String> params) {
        this.params = params;
        this.files = null;
        this.method = method;
    }

    public AbstractFormPage(NanoHTTPD.Method method, Map<String, String> params, Map<String, String> files) {
        this.params = params;
        this.files = files;
        this.method = method;
    }

    /**
     * Escapes characters for display in HTML.
     *
     * @param text text
     * @return Escaped text, or empty string for <code>null</code> input.
     */
    public static String escapeHTML(String text) {
        // Null and empty input both give "". The ampersand is replaced first so the entities
        // produced by later replacements are not escaped again.
        if (text != null && !text.isEmpty()) {
            text = text.replace("&", "&amp;"); //$NON-NLS-1$ //$NON-NLS-2$
            text = text.replace("<", "&lt;"); //$NON-NLS-1$ //$NON-NLS-2$
            text = text.replace(">", "&gt;"); //$NON-NLS-1$ //$NON-NLS-2$
            text = text.replace("\"", "&quot;"); //$NON-NLS-1$ //$NON-NLS-2$
            text = text.replace("'", "&apos;"); //$NON-NLS-1$ //$NON-NLS-2$
            return text;
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Returns the value of a parameter if it exists, or "", and escapes it.
     */
    protected String getParam(String field) {
        String param = params.get(field);
        if (param != null) {
            return escapeHTML(param);
        } else {
            return ""; //$NON-NLS-1$
        }
    }

    /**
     * Helper method to create a table row containing label and input field.
     */
    protected void writeFormTableLine(StringBuilder sb, String id, String type, String label, String help) {
        sb.append("<tr><td>"); //$NON-NLS-1$
        sb.append(label);
        sb.append(": </td><td><input type='"); //$NON-NLS-1$
        // A "color" field is rendered as a plain text input and gets the colorPicker class below.
        sb.append(type.equals("color") ? "text" : type); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("' name='"); //$NON-NLS-1$
        sb.append(id);
        sb.append("' id='"); //$NON-NLS-1$
        sb.append(id);
        sb.append("' "); //$NON-NLS-1$
        // File inputs get no class, so they never receive the error highlight.
        if (!type.contains("file")) { //$NON-NLS-1$
            sb.append(type.contains("color") //$NON-NLS-1$
                    ? "class='colorPicker " //$NON-NLS-1$
                    : "class='textbox "); //$NON-NLS-1$
            sb.append(hasError(id));
            sb.append("' "); //$NON-NLS-1$
        }
        sb.append("value='"); //$NON-NLS-1$
        sb.append(getParam(id));
        sb.append("'/> "); //$NON-NLS-1$
        if (help != null) {
            appendHelp(sb, help);
        }
        sb.append(getError(id));
        sb.append("</td></tr>"); //$NON-NLS-1$
    }

    /**
     * Helper method to create a table row containing label and input field.
     */
    protected void writeFormTableLine(StringBuilder sb, String id, String type, String label) {
        writeFormTableLine(sb, id, type, label, null);
    }

    /**
     * Helper method to create a table row containing label and a checkbox, optionally disabled.
     */
    protected void writeCheckboxTableLine(StringBuilder sb, String id, String label, String help,
                                          boolean disabled) {
        // The visible checkbox has id+"0" and no name; the hidden input id+"1" carries the name.
        // Its onchange writes "true" or "false" into the hidden field, so an unchecked box still
        // posts a value. Until toggled, the hidden value is the escaped incoming param, or "" if
        // absent.
        sb.append("<tr>" //$NON-NLS-1$
                + "<td><label for='"); //$NON-NLS-1$
        sb.append(id);
        sb.append("0'>"); //$NON-NLS-1$
        sb.append(label);
        sb.append(":</label> </td><td><input type='checkbox' id='"); //$NON-NLS-1$
        sb.append(id);
        sb.append("0' onchange='document.getElementById(\""); //$NON-NLS-1$
        sb.append(id);
        sb.append("1\").value = this.checked;' "); //$NON-NLS-1$
        // Checked state is read case-insensitively from the raw param.
        sb.append("true".equalsIgnoreCase(params.get(id)) ? "checked" : ""); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append(disabled ? " disabled" : ""); //$NON-NLS-1$ //$NON-NLS-2$
        sb.append("/>" //$NON-NLS-1$
                + "<input type='hidden' id='"); //$NON-NLS-1$
        sb.append(id);
        sb.append("1' name='"); //$NON-NLS-1$
        sb.append(id);
        sb.append("' value='"); //$NON-NLS-1$
        sb.append(getParam(id));
        sb.append("'/>"); //$NON-NLS-1$
        if (help != null) {
            appendHelp(sb, help);
        }
        sb.append("</td></tr>"); //$NON-NLS-1$
    }

    /**
     * Helper method to create a table row containing label and a checkbox.
     */
    protected void writeCheckboxTableLine(StringBuilder sb, String id, String label, String help) {
        writeCheckboxTableLine(sb, id, label, help, false);
    }

    /**
     * Helper method to create a table row containing label and a checkbox.
     */
    protected void writeCheckboxTableLine(StringBuilder sb, String id, String label) {
        writeCheckboxTableLine(sb, id, label, null, false);
    }
}
