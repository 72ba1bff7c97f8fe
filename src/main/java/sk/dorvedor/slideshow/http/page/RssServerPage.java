/*
 * Manages stored RSS messages on one page: a form that creates or edits a message, and a table
 * that lists all messages with edit and delete links. process changes the database and params
 * according to the request. writePage builds the form from params and reads the list fresh from
 * the DAO each time. A hidden id field, written only while params holds an id, is what turns a
 * submit from a create into an update.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.RssServerMessageDao;
import sk.dorvedor.slideshow.database.entity.RssServerMessage;
import sk.dorvedor.slideshow.localization.Localization;

public class RssServerPage extends AbstractFormPage {

    /**
     * A random 130-bit value rendered in base 32, so it has at most 26 characters, all digits or
     * lowercase letters. It is created once when the class loads, so delete links stay valid until
     * the process restarts, and links rendered before a restart no longer match.
     */
    private static final String DELETE_TOKEN = new BigInteger(130, new SecureRandom()).toString(32);

    @Override
    protected String getPageHeader() {
        return Localization.getString("rss_messages");
    }

    /**
     * On POST, saves a message: an id value updates the stored row, and no id creates a new one.
     * On GET, a delete parameter with the matching token removes a row, and an update parameter loads a row into params so
     * the form is prefilled.
     */
    @Override
    protected void process() {
        if (isPost()) {
            String title = params.get("title");
            // Validation stops at the first failure, so an empty title reports only the title
            // error even when the content is empty too.
            if (title == null || title.isEmpty()) {
                addError("title", Localization.getString("title_empty"));
                return;
            }
            String content = params.get("content");
            if (content == null || content.isEmpty()) {
                addError("content", Localization.getString("content_empty"));
                return;
            }
            String idString = params.get("id");
            Long id = null;
            // A blank id is treated like a missing one, so the form creates a new row when no
            // hidden id was rendered.
            if (idString != null && !idString.isEmpty()) {
                id = Long.parseLong(idString);
            }
            RssServerMessage rssServerMessage = new RssServerMessage(id, title, content, null, null);
            try {
                if (id != null) {
                    RssServerMessageDao.getInstance().update(rssServerMessage);
                } else {
                    RssServerMessageDao.getInstance().create(rssServerMessage);
                }
                resultMessage = Localization.getString("rss_message_added");
                // Clearing params after a create or an update empties the form and drops the id,
                // so writePage omits the hidden field and the next submit creates a new row.
                params.clear();
            } catch (SQLException ex) {
                LOG.error("Can't insert RSS message into DB", ex);
                addError("_ROOT_", Localization.getString("database_error"));
            }
        } else {
            String deleteIdString = params.get("delete");
            // Deleting needs the token from the links that writePage renders; a delete id without
            // a matching token is ignored without any message.
            if (deleteIdString != null && !deleteIdString.isEmpty() && DELETE_TOKEN.equals(params.get("token"))) {
                long deleteId = Long.parseLong(deleteIdString);
                try {
                    RssServerMessageDao.getInstance().delete(deleteId);
                    resultMessage = Localization.getString("rss_message_deleted");
                } catch (SQLException ex) {
                    LOG.error("Can't delete RSS message from DB", ex);
                    addError("_ROOT_", Localization.getString("database_error"));
                }
            }
            // Edit and delete are checked independently, so a GET carrying both parameters deletes
            // first and then tries to load the row.
            String updateIdString = params.get("update");
            if (updateIdString != null && !updateIdString.isEmpty()) {
                long updateId = Long.parseLong(updateIdString);
                try {
                    RssServerMessage message = RssServerMessageDao.getInstance().getById(updateId);
                    params.put("title", message.getTitle());
                    params.put("content", message.getDescription());
                    // Putting the id into params makes writePage emit the hidden id, so the next
                    // POST updates this row.
                    params.put("id", message.getId().toString());
                } catch (SQLException ex) {
                    LOG.error("Can't get RSS message from DB", ex);
                    addError("_ROOT_", Localization.getString("database_error"));
                }
            }
        }
    }

    @Override
    protected void writePage(StringBuilder sb) {
        sb.append("<p><i>").append(Localization.getString("rss_messages_help")).append("</i></p>");
        sb.append("<form method='post' action='/rss'>");
        // The check uses containsKey rather than the value: after params.clear() the key is gone
        // and no hidden field is written.
        if (params.containsKey("id")) {
            String id = params.get("id");
            sb.append("<input type='hidden' name='id' value='").append(id == null ? null : escapeHTML(id)).append("'/>");
        }
        sb.append("<table>");
        // The maxlength limits apply only in the browser; process checks only that both fields are
        // non-empty.
        writeFormTableLine(sb, "title", "text' maxlength='105' style='width:500px", Localization.getString("title"));
        writeFormTableLine(sb, "content", "text' maxlength='215' style='width:500px", Localization.getString("content"));
        sb.append("</table><input type='submit' class='button' value='").append(Localization.getString("save")).append("'/>");
        sb.append("</form>");

        try {
            List<RssServerMessage> messages = RssServerMessageDao.getInstance().getAll();
            if (messages.isEmpty()) {
                sb.append("<p>").append(Localization.getString("rss_messages_empty")).append("</p>");
            } else {
                sb.append("<br><br><table class='styledTable'><thead>"
                        + "<tr><th>").append(Localization.getString("title")).append("</th>"
                        + "<th>").append(Localization.getString("content")).append("</th>"
                        + "<th></th></tr></thead>");
                for (RssServerMessage message : messages) {
                    sb.append("<tr><td style='white-space:default'>").append(escapeHTML(message.getTitle())).append("</td>")
                            .append("<td style='white-space:default'>").append(escapeHTML(message.getDescription())).append("</td>")
                            .append("<td>")
                            .append("<a href='/rss?update=").append(message.getId()).append("'>").append(Localization.getString("update")).append("</a> ")
                            .append("<a href='/rss?delete=").append(message.getId()).append("&amp;token=").append(DELETE_TOKEN).append("'>").append(Localization.getString("delete")).append("</a>")
                            .append("</div></td></tr>");
                }
                sb.append("</table>");
            }
        } catch (SQLException ex) {
            LOG.error("Can't show RSS page", ex);
            sb.append("<div class='errorBubble'>").append(Localization.getString("database_error")).append("</div>");
        }
    }

    public RssServerPage(NanoHTTPD.Method method, Map<String, String> params) {
        super(method, params);
    }

}
