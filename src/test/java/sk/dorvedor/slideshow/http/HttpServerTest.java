package sk.dorvedor.slideshow.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.ftp.ShaPasswordEncryptor;
import sk.dorvedor.slideshow.http.WebTestServer.Client;
import sk.dorvedor.slideshow.http.WebTestServer.Reply;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Login, sessions and roles of the web interface, through real HTTP requests.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpServerTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        WebTestServer.start(storage.getRoot());
    }

    @After
    public void tearDown() {
        WebTestServer.stop();
    }

    @Test
    public void loginSessionAndLogout() throws Exception {
        // Without credentials the local client is asked for them
        final Reply anonymous = WebTestServer.anonymous().get("/");
        assertEquals(401, anonymous.code);
        assertTrue(anonymous.header("WWW-Authenticate").startsWith("Basic"));

        // A wrong password shows the form again with the error, and no session
        final Reply refused = WebTestServer.anonymous().post("/login", "username", "admin", "password", "wrong");
        assertEquals(200, refused.code);
        assertNull(refused.header("Set-Cookie"));
        assertTrue(refused.body.contains(Localization.getString("bad_username_or_password")));

        // The fresh install's admin gets a session and goes to the page it asked for
        final Reply accepted = WebTestServer.anonymous().post("/login", "username", "admin", "password", "admin",
                "redirect", "/rss");
        assertEquals(303, accepted.code);
        assertEquals("/rss", accepted.header("Location"));
        assertTrue(accepted.header("Set-Cookie").startsWith(Authenticator.COOKIE_NAME + "="));
        final Client admin = WebTestServer.login("admin", "admin");
        final Reply dashboard = admin.get("/");
        assertEquals(200, dashboard.code);
        assertTrue(dashboard.body.contains("<div id=\"dashboard\">"));

        // Logout ends the session and tells the browser to drop the cookie
        final Reply logout = admin.get("/logout");
        assertEquals(303, logout.code);
        assertEquals("/login", logout.header("Location"));
        assertTrue(logout.header("Set-Cookie").contains("Max-Age=0"));
        assertEquals(401, admin.get("/").code);

        // Programs may send HTTP Basic credentials instead of a session
        assertEquals(200, WebTestServer.basic("admin", "admin").get("/").code);
        assertEquals(401, WebTestServer.basic("admin", "wrong").get("/").code);
    }

    @Test
    public void rolesLimitPages() throws Exception {
        addUser("viewer", UserRole.USER);
        addUser("editor", UserRole.EDITOR);
        final Client admin = WebTestServer.login("admin", "admin");
        final Client viewer = WebTestServer.login("viewer", "secret");
        final Client editor = WebTestServer.login("editor", "secret");
        assertNotNull(viewer);
        assertNotNull(editor);

        // Admin pages: users and settings
        assertTrue(admin.get("/users").body.contains("/users/edit?id="));
        assertTrue(admin.get("/settings").body.contains("name='DEVICE_NAME'"));
        for (Client notAdmin : new Client[]{viewer, editor}) {
            assertRefused(notAdmin.get("/users"), "/users/edit?id=");
            assertRefused(notAdmin.get("/settings"), "name='DEVICE_NAME'");
        }

        // An editor may edit playlists and items, a plain user may not
        assertFalse(editor.get("/playlists/edit").body.contains(Localization.getString("page_not_found")));
        assertFalse(editor.get("/items").body.contains(Localization.getString("page_not_found")));
        assertRefused(viewer.get("/playlists/edit"), "name='music'");
        assertRefused(viewer.get("/items"), "/items/edit");

        // Every user may use the basic pages
        assertFalse(viewer.get("/rss").body.contains(Localization.getString("page_not_found")));
    }

    private static void addUser(final String username, final UserRole role) throws Exception {
        AccessUserDao.getInstance().create(new AccessUser(username, username,
                ShaPasswordEncryptor.INSTANCE.encrypt("secret"), role));
    }

    private static void assertRefused(final Reply reply, final String pageContent) {
        assertEquals(200, reply.code);
        assertTrue(reply.body.contains(Localization.getString("page_not_found")));
        assertFalse(reply.body.contains(pageContent));
    }
}
