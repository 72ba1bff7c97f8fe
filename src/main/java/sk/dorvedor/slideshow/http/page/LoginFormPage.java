/*
 * Runs the login form: on POST it checks that username and password are non-empty, asks the
 * Authenticator for a cookie, and on success sets redirectTo to the requested path if it is local,
 * or to "/" otherwise. The issued cookie is kept in a field, so the caller reads it through
 * getCookie only after process has run; it stays null on GET and on failure. writePage renders the
 * fields and carries the redirect value as a hidden input.
 */
package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.util.Map;

import sk.dorvedor.slideshow.http.Authenticator;
import sk.dorvedor.slideshow.http.HttpCookie;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Login form.
 */
public class LoginFormPage extends AbstractFormPage {

    private final Authenticator authenticator;
    private final Map<String, String> headers;
    private HttpCookie cookie;
    private String redirect;

    public LoginFormPage(final Authenticator authenticator, final NanoHTTPD.Method method,
            final Map<String, String> params, final Map<String, String> headers) {
        super(method, params);
        this.authenticator = authenticator;
        this.headers = headers;
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("login");
    }

    public HttpCookie getCookie() {
        return cookie;
    }

    private static boolean isLocalPath(final String target) {
        if (!target.startsWith("/") || target.startsWith("//") || target.startsWith("/\\")) {
            return false;
        }
        for (int i = 0; i < target.length(); i++) {
            if (target.charAt(i) < ' ') {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void process() {
        // Read on every request, so a GET shows it as a hidden field and a failed POST renders it
        // again.
        redirect = params.get("redirect");
        if (isPost()) {
            final String username = params.get("username");
            if (username == null || username.isEmpty()) {
                addError("username", Localization.getString("username_empty"));
            }

            final String password = params.get("password");
            if (password == null || password.isEmpty()) {
                addError("password", Localization.getString("password_empty"));
            }

            // Only the exact value "true" turns this on; an unchecked or absent box gives false.
            final boolean rememberMe = "true".equals(params.get("remember"));
            if (!hasAnyErrors()) {
                // An absent "tunneled" header parses as false. A null result means the credentials
                // were rejected.
                cookie = authenticator.generateCookie(username, password, rememberMe,
                        Boolean.parseBoolean(headers.get("tunneled")));
                if (cookie == null) {
                    addError("password", Localization.getString("bad_username_or_password"));
                } else {
                    redirectTo = redirect == null || !isLocalPath(redirect) ? "/" : redirect;
                }
            }
        }
    }

    @Override
    protected void writePage(final StringBuilder builder) {
        builder.append("<p>");
        builder.append(Localization.getString("login_info"));
        builder.append("</p>");
        builder.append("<form method='post'><table>");
        writeFormTableLine(builder, "username", "text' autofocus='true", Localization.getString("username"));
        writeFormTableLine(builder, "password", "password", Localization.getString("password"));
        writeCheckboxTableLine(builder, "remember", Localization.getString("login_remember"));
        builder.append("</table>");
        if (redirect != null) {
            builder.append("<input type='hidden' name='redirect' value='");
            // Escaped because the value comes straight from the request.
            builder.append(escapeHTML(redirect));
            builder.append("'>");
        }
        builder.append("<input type='submit' class='button' value='").append(Localization.getString("login")).append("'/></form>");
    }
}
