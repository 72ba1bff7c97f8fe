package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * List of the users of the web interface; a POST with "delete" removes a user, except the last
 * administrator.
 */
public class UsersPage extends AbstractTemplatePage {

    public UsersPage(final NanoHTTPD.Method method, final Map<String, String> params) {
        super(method, params);
    }

    @Override
    protected String getTemplateName() {
        return "pages/users";
    }

    @Override
    protected void process() {
        final AccessUserDao dao = AccessUserDao.getInstance();
        try {
            final String deleteId = params.get("delete");
            if (isPost() && deleteId != null) {
                // The list is read before deleting to count administrators, then again for the
                // model so the page shows the result.
                delete(dao.getAll(), Long.parseLong(deleteId));
            }
            model.put("users", dao.getAll());
        } catch (SQLException ex) {
            LOG.error("Can't get users from DB", ex);
            addError(ROOT_ERROR, Localization.getString("database_error"));
        }
    }

    private void delete(final List<AccessUser> users, final long id) throws SQLException {
        int admins = 0;
        AccessUser deleted = null;
        for (AccessUser user : users) {
            admins += user.isAdmin() ? 1 : 0;
            deleted = user.getId() == id ? user : deleted;
        }
        // An unknown id deletes nothing and shows no message.
        if (deleted == null) {
            return;
        }
        // The count includes the user being deleted, so 1 means they are the only administrator.
        if (deleted.isAdmin() && admins == 1) {
            addError(ROOT_ERROR, Localization.getString("user_delete_last_admin"));
        } else {
            AccessUserDao.getInstance().delete(id);
            resultMessage = Localization.getString("user_deleted");
        }
    }
}
