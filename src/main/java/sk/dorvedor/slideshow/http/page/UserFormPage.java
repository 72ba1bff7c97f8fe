package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.ftp.ShaPasswordEncryptor;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Form to add a user of the web interface (no "id" parameter) or to edit one. An empty password
 * keeps the old one; the logged-in user can't change their own role.
 */
public class UserFormPage extends AbstractFormPage {

    /**
     * The logged-in user, compared by id with the edited one.
     */
    private final AccessUser currentUser;
    /**
     * User being edited, null when adding a new one.
     */
    private AccessUser editedUser;

    public UserFormPage(final NanoHTTPD.Method method, final Map<String, String> params, final AccessUser currentUser) {
        super(method, params);
        this.currentUser = currentUser;
    }

    @Override
    protected String getPageHeader() {
        return editedUser == null ? Localization.getString("user_add")
                : Localization.getString("user_edit") + " " + escapeHTML(editedUser.getUsername());
    }

    private boolean isOwnAccount() {
        return editedUser != null && editedUser.getId().equals(currentUser.getId());
    }

    @Override
    protected void process() {
        try {
            final String id = params.get("id");
            if (id != null && !id.isEmpty()) {
                editedUser = AccessUserDao.getInstance().get(Long.parseLong(id));
                // An unknown id goes back to the list instead of turning into an add form.
                if (editedUser == null) {
                    redirectTo = "/users";
                    return;
                }
            }
            if (isPost()) {
                processPost();
            } else if (editedUser != null) {
                // On GET the form is filled from the stored user; the password fields stay empty.
                params.put("name", editedUser.getName());
                params.put("username", editedUser.getUsername());
                params.put("role", editedUser.getRole().name());
            }
        } catch (SQLException ex) {
            LOG.error("Can't save user", ex);
            addError(ROOT_ERROR, Localization.getString("database_error"));
        }
    }

    private void processPost() throws SQLException {
        final String name = params.get("name");
        final String username = params.get("username");
        // Passwords are never written back into the form
        final String password = params.remove("password");
        final String again = params.remove("again");

        if (name == null || name.isEmpty()) {
            addError("name", Localization.getString("name2_empty"));
        }
        if (username == null || username.isEmpty()) {
            addError("username", Localization.getString("username_empty"));
        } else {
            final AccessUser sameUsername = AccessUserDao.getInstance().getByUsername(username);
            // A taken username is allowed only when it belongs to the user being edited.
            if (sameUsername != null && (editedUser == null || !sameUsername.getId().equals(editedUser.getId()))) {
                addError("username", Localization.getString("username_exists"));
            }
        }
        final boolean passwordGiven = password != null && !password.isEmpty();
        // New users need a password; when editing, an empty one keeps the old hash.
        if (editedUser == null && !passwordGiven) {
            addError("password", Localization.getString("password_empty"));
        } else if (passwordGiven && !password.equals(again)) {
            addError("again", Localization.getString("password_different"));
        } else if (passwordGiven && password.length() < 5) {
            addError("password", Localization.getString("password_too_short"));
        }
        // The disabled select of one's own account posts no role, so the stored role is kept; a
        // new user without a role gets USER.
        final UserRole role = isOwnAccount() || params.get("role") == null
                ? (editedUser == null ? UserRole.USER : editedUser.getRole()) : UserRole.valueOf(params.get("role"));
        // Written back so the form shows the role that is saved.
        params.put("role", role.name());
        if (hasAnyErrors()) {
            return;
        }

        // Editing changes the loaded entity in place before the update.
        final AccessUser user = editedUser == null ? new AccessUser() : editedUser;
        user.setName(name);
        user.setUsername(username);
        user.setRole(role);
        if (passwordGiven) {
            // Only the hash is stored, and a blank password never overwrites it.
            user.setPassword(ShaPasswordEncryptor.INSTANCE.encrypt(password));
        }
        if (editedUser == null) {
            AccessUserDao.getInstance().create(user);
        } else {
            AccessUserDao.getInstance().update(user);
        }
        redirectTo = "/users";
    }

    @Override
    protected void writePage(final StringBuilder sb) {
        sb.append("<form method='post'>");
        if (editedUser != null) {
            // Without the id the post would add a new user.
            sb.append("<input type='hidden' name='id' value='").append(editedUser.getId()).append("'/>");
        }
        sb.append("<table>");
        writeFormTableLine(sb, "name", "text", Localization.getString("name"));
        writeFormTableLine(sb, "username", "text", Localization.getString("username"));
        writeFormTableLine(sb, "password", "password", Localization.getString("password"),
                editedUser == null ? null : Localization.getString("user_password_keep_help"));
        writeFormTableLine(sb, "again", "password", Localization.getString("password_new_again"));
        sb.append("<tr><td>").append(Localization.getString("user_role")).append(": </td><td><select name='role'")
                .append(isOwnAccount() ? " disabled" : "").append(">");
        for (UserRole role : UserRole.values()) {
            sb.append("<option value='").append(role.name()).append("'")
                    .append(role.name().equals(params.get("role")) ? " selected" : "").append(">")
                    .append(Localization.getString("user_role_" + role.name())).append("</option>");
        }
        sb.append("</select></td></tr></table>");
        sb.append("<input type='submit' class='button' value='").append(Localization.getString("save")).append("'/></form>");
    }
}
