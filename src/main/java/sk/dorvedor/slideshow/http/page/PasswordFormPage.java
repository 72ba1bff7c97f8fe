/*
 * Changes the password of the given AccessUser: on POST it reads the old, new and repeated
 * passwords, removes them from the shared params map, and checks them. The old password must match
 * the stored hash through ShaPasswordEncryptor, and the two new entries must be equal and at least
 * 5 characters long. Only when no error was recorded is the new hash set on the user and written
 * through AccessUserDao, with any SQLException turned into a form error.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.sql.SQLException;
import java.util.Map;

import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.ftp.ShaPasswordEncryptor;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Password change form.
 */
public class PasswordFormPage extends AbstractFormPage {

    private final AccessUser user;

    public PasswordFormPage(final NanoHTTPD.Method method, final Map<String, String> params, final AccessUser user) {
        super(method, params);
        this.user = user;
    }

    /**
     * Clears the three password values from the parameter map that the page keeps, so they are not
     * held there after being read.
     */
    private void removeParams() {
        params.remove("old");
        params.remove("new");
        params.remove("again");
    }

    private void saveUser() {
        try {
            AccessUserDao.getInstance().update(user);
            resultMessage = Localization.getString("password_change_success");
        } catch (SQLException ex) {
            // The database message is appended so the cause of the failure shows next to the
            // field.
            addError("new", Localization.getString("password_change_error") + ": " + ex.getMessage());
        }
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("password_change");
    }

    @Override
    protected void process() {
        if (isPost()) {
            final String oldPassword = params.get("old");
            final String newPassword = params.get("new");
            final String newPasswordAgain = params.get("again");
            removeParams();

            final ShaPasswordEncryptor enc = ShaPasswordEncryptor.INSTANCE;
            // Errors accumulate, so a wrong old password and a mismatch are both reported in one
            // response.
            if (!enc.matches(oldPassword, user.getPassword())) {
                addError("old", Localization.getString("password_wrong"));
            }

            // The length check runs only when both entries match; for example "abcd" twice fails
            // as too short, while "abcde" twice passes.
            if (!newPassword.equals(newPasswordAgain)) {
                addError("again", Localization.getString("password_different"));
            } else if (newPassword.length() < 5) {
                addError("new", Localization.getString("password_too_short"));
            }

            if (!hasAnyErrors()) {
                // The user stores the encrypted hash, never the plain new password.
                user.setPassword(enc.encrypt(newPassword));
                saveUser();
            }
        }
    }

    @Override
    protected void writePage(final StringBuilder builder) {
        builder.append("<p><i>");
        builder.append(Localization.getString("password_change_help"));
        builder.append("</i></p>");
        builder.append("<form method='post'><table>");
        writeFormTableLine(builder, "old", "password", Localization.getString("password_old"));
        writeFormTableLine(builder, "new", "password", Localization.getString("password_new"));
        writeFormTableLine(builder, "again", "password", Localization.getString("password_new_again"));
        builder.append("</table><input type='submit' class='button' value='").append(Localization.getString("save")).append("'/></form>");
    }
}
