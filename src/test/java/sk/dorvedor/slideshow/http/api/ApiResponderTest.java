package sk.dorvedor.slideshow.http.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.http.WebTestServer;
import sk.dorvedor.slideshow.http.WebTestServer.Client;
import sk.dorvedor.slideshow.http.WebTestServer.Reply;
import sk.dorvedor.slideshow.utils.HashBase64;

/**
 * The elFinder connector of the file manager (/api/file/browser?cmd=...) on the content folder.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiResponderTest {

    private static final String API = "/api/file/browser";

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private Client user;

    @Before
    public void setUp() throws Exception {
        WebTestServer.start(storage.getRoot());
        user = WebTestServer.login("admin", "admin");
    }

    @After
    public void tearDown() {
        WebTestServer.stop();
    }

    @Test
    public void fileRoundTrip() throws Exception {
        final String root = call("cmd", "open", "init", "1").getJSONObject("cwd").getString("hash");
        // Opened again by its hash (a click on it in the tree) it is still the volume's root
        assertEquals("volume", call("cmd", "open", "target", root).getJSONObject("cwd").optString("volumeid"));
        final String docs = added(call("cmd", "mkdir", "target", root, "name", "docs")).getString("hash");
        final String note = added(call("cmd", "mkfile", "target", docs, "name", "note.txt")).getString("hash");

        // The editor saves text with a POST and loads it back
        final Reply put = user.post(API, "cmd", "put", "target", note, "content", "Hello, world");
        assertEquals(12, new JSONObject(put.body).getJSONArray("changed").getJSONObject(0).getInt("size"));
        assertEquals("Hello, world", call("cmd", "get", "target", note).getString("content"));
        assertEquals("Hello, world", user.get("/slideshow/docs/note.txt").body);

        final JSONObject renamed = call("cmd", "rename", "target", note, "name", "memo.txt");
        assertEquals(note, renamed.getJSONArray("removed").getString(0));
        final String memo = added(renamed).getString("hash");
        final JSONArray files = call("cmd", "open", "target", docs).getJSONArray("files");
        assertEquals(1, files.length());
        assertEquals("memo.txt", files.getJSONObject(0).getString("name"));
        assertEquals("memo.txt", call("cmd", "ls", "target", docs).getJSONObject("list").getString(memo));

        assertEquals(docs, call("cmd", "rm", "targets[]", docs).getJSONArray("removed").getString(0));
        assertFalse(new File(FileConstants.CONTENT_PATH, "docs").exists());
    }

    @Test
    public void contentFolderStays() throws Exception {
        final File kept = new File(FileConstants.CONTENT_PATH, "kept.txt");
        FileUtils.write(kept, "x", StandardCharsets.UTF_8);
        final String root = call("cmd", "open", "init", "1").getJSONObject("cwd").getString("hash");

        // The content folder itself, under any spelling of its path, is not removed
        for (String target : new String[]{root, hash("."), hash("./"), hash("sub/..")}) {
            assertEquals(target, "errPerm", call("cmd", "rm", "targets[]", target).optString("error"));
            assertTrue(target, kept.exists());
        }

        // Nothing outside of it can be reached
        assertEquals("errUnknown", call("cmd", "rm", "targets[]", hash("../settings.xml")).getString("error"));
        assertTrue(new File(FileConstants.SETTINGS_PATH).exists());

        final Reply unknown = user.get(API + "?cmd=format");
        assertEquals(404, unknown.code);
        assertEquals("Command 'format' not recognized", unknown.body);
    }

    private static String hash(final String relativePath) {
        return HashBase64.encodeBase64(relativePath.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject added(final JSONObject reply) throws Exception {
        return reply.getJSONArray("added").getJSONObject(0);
    }

    /**
     * GET request with the parameters, as the elFinder script sends most commands.
     */
    private JSONObject call(final String... parameters) throws Exception {
        final StringBuilder query = new StringBuilder(API);
        for (int i = 0; i < parameters.length; i += 2) {
            query.append(i == 0 ? '?' : '&').append(URLEncoder.encode(parameters[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8"));
        }
        final Reply reply = user.get(query.toString());
        assertEquals(reply.body, 200, reply.code);
        return new JSONObject(reply.body);
    }
}
