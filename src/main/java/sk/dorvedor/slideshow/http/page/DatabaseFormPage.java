/*
 * Form page that runs one SQL statement through DatabaseManager.process and shows the returned
 * text below the form. A GET runs a fixed query listing table names and definitions from
 * information_schema. A POST runs the submitted "text" parameter. process must run before
 * writePage, because writePage reads escapedSql and databaseResult, which process sets.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.Map;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.localization.Localization;

public class DatabaseFormPage extends AbstractFormPage {

    private String escapedSql;
    private String databaseResult;

    public DatabaseFormPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

    /**
     * Gets the page header.
     *
     * @return page header
     */
    @Override
    protected String getPageHeader() {
        return Localization.getString("database_connect");
    }

    @Override
    protected void process() {
        String sql;
        if (isPost()) {
            sql = params.get("text");
            // The HTML-escaped copy is echoed into the input's value attribute and into the query
            // heading, while the raw text is what goes to the database.
            escapedSql = escapeHTML(sql);
        } else {
            // After a GET the input and the query heading are empty, even though the default table
            // query has run.
            escapedSql = "";
            sql = "SELECT table_name AS Table, sql AS Definition FROM information_schema.tables WHERE table_type = 'TABLE'";
        }

        try {
            databaseResult = DatabaseManager.process(sql);
        } catch (SQLException e) {
            // On an SQLException the result area shows the localized error prefix followed by the
            // exception message.
            databaseResult = Localization.getString("database_connect_error") + ": " + e.getMessage();
        }
    }

    @Override
    protected void writePage(StringBuilder sb) {
        sb.append("<i>");
        sb.append(Localization.getString("database_connect_help"));
        sb.append("</i><br><br>");

        sb.append("<form method='post'><input type='text' class='textbox' name='text' style='width:550px' value='");
        sb.append(escapedSql);
        sb.append("'/><input type='submit' class='button' value='");
        sb.append(Localization.getString("send"));
        sb.append("'/></form>");

        sb.append("<br><b>");
        sb.append(Localization.getString("query"));
        sb.append(": ");
        sb.append(escapedSql);
        sb.append("</b><br><br>");

        // The result string is appended exactly as DatabaseManager.process returned it.
        sb.append(databaseResult);
    }
}
