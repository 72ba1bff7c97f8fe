package sk.dorvedor.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.dao.ContentDao;
import sk.dorvedor.slideshow.database.dao.PlaylistDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.database.entity.Playlist;
import sk.dorvedor.slideshow.enums.MusicType;
import sk.dorvedor.slideshow.enums.PlaylistAction;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.ftp.ShaPasswordEncryptor;
import sk.dorvedor.slideshow.gui.ItemThread;
import sk.dorvedor.slideshow.http.WebTestServer;
import sk.dorvedor.slideshow.http.WebTestServer.Client;
import sk.dorvedor.slideshow.http.WebTestServer.Reply;
import sk.dorvedor.slideshow.playlist.CurrentPlaylistResolver;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * The JSON API (/ajax/&lt;operation&gt;) as other programs call it.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiServiceTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Client admin;

    @Before
    public void setUp() throws Exception {
        WebTestServer.start(storage.getRoot());
        // The slideshow is not started here. Only tests that need it start it.
        admin = WebTestServer.login("admin", "admin");
    }

    @After
    public void tearDown() {
        WebTestServer.stop();
    }

    @Test
    public void operationsChangePlayback() throws Exception {
        // Started without files, since only playback state is checked.
        WebTestServer.startSlideshow();
        // The set call answers with the new volume.
        assertEquals(40, result(admin.get("/ajax/volume/set?volPercentage=40")).getInt("currentVolume"));
        assertEquals(40, result(admin.get("/ajax/volume/get")).getInt("currentVolume"));

        final ItemThread main = PlatformDependentFactory.getMainItemThread();
        // Answers are not checked here, only the resulting state.
        admin.get("/ajax/pause");
        assertTrue(main.isPaused());
        admin.get("/ajax/resume");
        assertFalse(main.isPaused());

        final Playlist playlist = new Playlist(null, null, "News", MusicType.VIDEO, PlaylistAction.LOOP_INDEFINITELY);
        final long id = PlaylistDao.getInstance().create(playlist);
        ContentDao.getInstance().updatePlaylist(id, Collections.singletonList(new Couple<>(1L, 10)));
        final CurrentPlaylistResolver resolver = main.getCurrentPlaylistResolver();
        // The playlist is found by its name.
        assertTrue(new JSONObject(admin.get("/ajax/playlist/set?playlistName=News").body).getBoolean("success"));
        assertTrue(resolver.isSetPlaylist());
        assertEquals(Long.valueOf(id), resolver.getCurrentPlaylist().getId());
        admin.get("/ajax/playlist/clear");
        assertFalse(resolver.isSetPlaylist());
    }

    @Test
    public void errorAnswers() throws Exception {
        // An unknown operation is named in the error.
        assertError(admin.get("/ajax/rewind"), 404, "NOT_FOUND", "Operation 'rewind' was not found");
        assertError(admin.get("/ajax/volume/set"), 400, "BAD_REQUEST",
                "Either vol or volPercentage parameter has to be entered");
        assertError(admin.get("/ajax/playlist/set?playlistName=Missing"), 404, "NOT_FOUND",
                "Requested playlist was not found");
        // A code that is not a known action value is refused.
        assertError(admin.get("/ajax/action?code=FLY"), 400, "BAD_REQUEST", "Invalid value of parameter 'code'");

        // Operations for admins only
        AccessUserDao.getInstance().create(new AccessUser("Editor", "editor",
                ShaPasswordEncryptor.INSTANCE.encrypt("secret"), UserRole.EDITOR));
        final Client editor = WebTestServer.login("editor", "secret");
        assertError(editor.get("/ajax/action?code=NEXT_ITEM"), 403, "FORBIDDEN", "Only admin can call action");
        // The lowercase showfile form is also refused to editors.
        assertError(editor.get("/ajax/showfile?file=a.jpg&length=5"), 403, "FORBIDDEN", "Only admin can show a file");
    }

    private static JSONObject result(final Reply reply) throws Exception {
        assertEquals(reply.body, 200, reply.code);
        final JSONObject json = new JSONObject(reply.body);
        assertTrue(json.getBoolean("success"));
        // getJSONObject throws when there is no result object, so every operation called here has
        // to return one.
        return json.getJSONObject("result");
    }

    private static void assertError(final Reply reply, final int status, final String code, final String message)
            throws Exception {
        assertEquals(reply.body, status, reply.code);
        // Error answers are JSON too.
        assertEquals("application/json", reply.header("Content-Type"));
        final JSONObject json = new JSONObject(reply.body);
        assertFalse(json.getBoolean("success"));
        assertEquals(code, json.getString("errorCode"));
        assertEquals(message, json.getString("errorMessage"));
    }
}
