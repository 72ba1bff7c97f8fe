package sk.dorvedor.slideshow.http.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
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
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.UiLoop;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.http.HttpServer;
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
        // init=1 makes the connector answer with the volume's root as cwd. Its hash is the parent
        // for the mkdir below.
        final String root = call("cmd", "open", "init", "1").getJSONObject("cwd").getString("hash");
        // Opened again by its hash (a click on it in the tree) it is still the volume's root
        assertEquals("volume", call("cmd", "open", "target", root).getJSONObject("cwd").optString("volumeid"));
        final String docs = added(call("cmd", "mkdir", "target", root, "name", "docs")).getString("hash");
        final String note = added(call("cmd", "mkfile", "target", docs, "name", "note.txt")).getString("hash");

        // The editor saves text with a POST and loads it back
        final Reply put = user.post(API, "cmd", "put", "target", note, "content", "Hello, world");
        // 12 is the byte length of "Hello, world" in UTF-8: 6 for "Hello,", 1 for the space and 5
        // for "world".
        assertEquals(12, new JSONObject(put.body).getJSONArray("changed").getJSONObject(0).getInt("size"));
        assertEquals("Hello, world", call("cmd", "get", "target", note).getString("content"));
        // The same file is served under /slideshow/ by its path relative to the content folder, so
        // the put must have written it to disk.
        assertEquals("Hello, world", user.get("/slideshow/docs/note.txt").body);

        final JSONObject renamed = call("cmd", "rename", "target", note, "name", "memo.txt");
        // The hash is derived from the path, so a rename reports the old hash as removed and the
        // new one as added.
        assertEquals(note, renamed.getJSONArray("removed").getString(0));
        final String memo = added(renamed).getString("hash");
        final JSONArray files = call("cmd", "open", "target", docs).getJSONArray("files");
        assertEquals(1, files.length());
        assertEquals("memo.txt", files.getJSONObject(0).getString("name"));
        assertEquals("memo.txt", call("cmd", "ls", "target", docs).getJSONObject("list").getString(memo));

        // docs still holds memo.txt here, so rm removes a folder that is not empty.
        assertEquals(docs, call("cmd", "rm", "targets[]", docs).getJSONArray("removed").getString(0));
        assertFalse(new File(FileConstants.CONTENT_PATH, "docs").exists());
    }

    @Test
    public void contentFolderStays() throws Exception {
        // This file must outlive every refused rm below. Its presence shows the content folder was
        // not cleared.
        final File kept = new File(FileConstants.CONTENT_PATH, "kept.txt");
        FileUtils.write(kept, "x", StandardCharsets.UTF_8);
        final String root = call("cmd", "open", "init", "1").getJSONObject("cwd").getString("hash");

        // The content folder itself, under any spelling of its path, is not removed
        for (String target : new String[]{root, hash("."), hash("./"), hash("sub/..")}) {
            // ".", "./" and "sub/.." all name the content folder itself ("sub" need not exist).
            // The refusal comes back with HTTP 200 and an error field, which call() requires.
            assertEquals(target, "errPerm", call("cmd", "rm", "targets[]", target).optString("error"));
            assertTrue(target, kept.exists());
        }

        // Nothing outside of it can be reached
        assertEquals("errUnknown", call("cmd", "rm", "targets[]", hash("../settings.xml")).getString("error"));
        // settings.xml lies one level above the content folder, so "../settings.xml" leaves it.
        // That refusal is errUnknown, not errPerm.
        assertTrue(new File(FileConstants.SETTINGS_PATH).exists());

        // An unknown cmd gets 404 and plain text rather than JSON, so it goes through user.get and
        // not call(), which asserts 200.
        final Reply unknown = user.get(API + "?cmd=format");
        assertEquals(404, unknown.code);
        assertEquals("Command 'format' not recognized", unknown.body);
    }

    @Test
    public void folderCommandsRoundTrip() throws Exception {
        final File docs = new File(FileConstants.CONTENT_PATH, "docs");
        final File sub = new File(docs, "sub");
        final File note = new File(docs, "note.txt");
        assertTrue(sub.mkdirs());
        FileUtils.write(note, "Hello", StandardCharsets.UTF_8);

        // tree lists folders only: note.txt is left out and sub is the one folder in docs.
        assertEquals(Arrays.asList("sub"), names(call("cmd", "tree", "target", hash("docs")).getJSONArray("tree")));
        // From a folder up to the root: the subfolders of each level, then the root itself
        final JSONArray parents = call("cmd", "parents", "target", hash("docs/sub")).getJSONArray("tree");
        assertTrue(names(parents).containsAll(Arrays.asList("docs", "sub")));
        // The last entry of parents is the volume root.
        assertEquals("volume", parents.getJSONObject(parents.length() - 1).getString("volumeid"));

        final Reply inline = user.get(API + "?cmd=file&target=" + hash("docs/note.txt"));
        assertEquals("Hello", inline.body);
        // Without download=1 the file is shown inline, and the name is given in the
        // percent-encoded UTF-8 form.
        assertEquals("inline; filename*=UTF-8''note.txt", inline.header("Content-Disposition"));
        final Reply download = user.get(API + "?cmd=file&download=1&target=" + hash("docs/note.txt"));
        assertTrue(download.header("Content-Disposition").startsWith("attachment"));

        final JSONObject size = call("cmd", "size", "targets[]", hash("docs"));
        // dirCnt counts docs itself and sub (2), fileCnt counts note.txt (1), and size is the 5
        // bytes of "Hello".
        assertEquals(2, size.getInt("dirCnt"));
        assertEquals(1, size.getInt("fileCnt"));
        assertEquals(5, size.getLong("size"));

        // search runs over the whole content folder. It must come before the duplicate and paste
        // below, while note.txt is the only match.
        assertEquals(Arrays.asList("note.txt"), names(call("cmd", "search", "q", "note").getJSONArray("files")));

        // The copy number goes before the extension.
        assertEquals("note copy 1.txt", added(call("cmd", "duplicate", "targets[]", hash("docs/note.txt"))).getString("name"));
        assertEquals("Hello", FileUtils.readFileToString(new File(docs, "note copy 1.txt"), StandardCharsets.UTF_8));

        // Copy keeps the source, cut moves it
        call("cmd", "paste", "dst", hash("docs/sub"), "targets[]", hash("docs/note.txt"));
        assertTrue(note.exists());
        assertEquals("Hello", FileUtils.readFileToString(new File(sub, "note.txt"), StandardCharsets.UTF_8));
        // cut=1 turns the paste into a move, and the source's hash comes back as removed.
        final JSONObject cut = call("cmd", "paste", "dst", hash("docs/sub"), "cut", "1", "targets[]", hash("docs/note copy 1.txt"));
        assertEquals(hash("docs/note copy 1.txt"), cut.getJSONArray("removed").getString(0));
        assertFalse(new File(docs, "note copy 1.txt").exists());
        assertTrue(new File(sub, "note copy 1.txt").exists());

        // The file manager posts the command, the folder and the file in one multipart form
        final byte[] image = IOUtils.toByteArray(ApiResponderTest.class.getResourceAsStream("/sample-data/sample-image-1.jpg"));
        // The file body cannot go in a query string, so the upload is a multipart POST outside
        // call().
        final JSONObject upload = new JSONObject(upload(hash("docs"), "photo.jpg", image));
        assertEquals("photo.jpg", added(upload).getString("name"));
        final File photo = new File(docs, "photo.jpg");
        assertTrue(Arrays.equals(image, FileUtils.readFileToByteArray(photo)));

        final String target = hash("docs/photo.jpg");
        // Dates go as local yyyy-MM-dd'T'HH:mm:ss text. A start date in the future leaves the file
        // waiting, reported as the string "true".
        final JSONObject scheduled = call("cmd", "schedule", "targets[]", target,
                "startDate", "2030-01-01T08:00:00", "deleteDate", "2030-02-01T18:00:00");
        assertEquals("true", scheduled.getJSONArray("changed").getJSONObject(0).getString("waiting"));
        // Parsed with the same pattern as sent, so the stored dates must equal these.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        FileData data = FileDataDao.getInstance().getFileData("docs/photo.jpg");
        assertEquals(format.parse("2030-01-01T08:00:00"), data.getStartWhen());
        assertEquals(format.parse("2030-02-01T18:00:00"), data.getDeleteWhen());

        call("cmd", "properties", "targets[]", target, "mute", "true", "playLength", "7", "syncCode", "S1");
        data = FileDataDao.getInstance().getFileData("docs/photo.jpg");
        assertEquals("7", data.getAction().get("length"));
        assertEquals("true", data.getAction().get("mute"));
        assertEquals("S1", data.getSyncCode());
        assertEquals(format.parse("2030-01-01T08:00:00"), data.getStartWhen());
        // Without dates and properties the record goes
        call("cmd", "schedule", "targets[]", target);
        // schedule without dates clears the dates and properties without values clears the rest.
        // The record is gone after both.
        call("cmd", "properties", "targets[]", target);
        assertNull(FileDataDao.getInstance().getFileData("docs/photo.jpg"));

        // play acts on the running slideshow, so the slideshow is started first.
        WebTestServer.startSlideshow();
        UiLoop.call(() -> call("cmd", "play", "target", target, "length", "5"));
        // The played file becomes the current playlist, named by its relative path.
        assertEquals("docs/photo.jpg", PlatformDependentFactory.getMainItemThread()
                .getCurrentPlaylistResolver().getCurrentPlaylist().getName());
    }

    /**
     * Collects the "name" of each entry in order, and throws if an entry has none.
     */
    private static List<String> names(final JSONArray files) throws Exception {
        final List<String> names = new ArrayList<>();
        for (int i = 0; i < files.length(); i++) {
            names.add(files.getJSONObject(i).getString("name"));
        }
        return names;
    }

    /**
     * Upload as elFinder sends it: cmd, target and the file in one multipart POST.
     */
    private static String upload(final String target, final String name, final byte[] content) throws Exception {
        // The multipart request is built with OkHttp rather than the test Client, so it logs in
        // again for its own session. Only the name=value part before the first ';' is sent back; a
        // Set-Cookie without ';' would make substring throw.
        final String cookie = WebTestServer.anonymous().post("/login", "username", "admin", "password", "admin").header("Set-Cookie");
        final Request request = new Request.Builder().url("http://127.0.0.1:" + HttpServer.getInternalHttpPort() + API)
                .header("Cookie", cookie.substring(0, cookie.indexOf(';')))
                .post(new MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("cmd", "upload").addFormDataPart("target", target)
                        .addFormDataPart("upload[]", name, RequestBody.create(content, MediaType.get("image/jpeg")))
                        .build()).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            assertEquals(200, response.code());
            return response.body().string();
        }
    }

    /**
     * Builds the hash the connector uses: the path relative to the content folder, as UTF-8,
     * through HashBase64. This lets the test name paths the server never listed, such as
     * "../settings.xml".
     */
    private static String hash(final String relativePath) {
        return HashBase64.encodeBase64(relativePath.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Throws JSONException when the reply has no "added" array or it is empty.
     */
    private static JSONObject added(final JSONObject reply) throws Exception {
        return reply.getJSONArray("added").getJSONObject(0);
    }

    /**
     * GET request with the parameters, as the elFinder script sends most commands.
     */
    private JSONObject call(final String... parameters) throws Exception {
        // parameters are name/value pairs, and an odd count throws ArrayIndexOutOfBoundsException.
        // Encoding keeps "targets[]" and the spaces of "note copy 1.txt" intact.
        final StringBuilder query = new StringBuilder(API);
        for (int i = 0; i < parameters.length; i += 2) {
            query.append(i == 0 ? '?' : '&').append(URLEncoder.encode(parameters[i], "UTF-8"))
                    .append('=').append(URLEncoder.encode(parameters[i + 1], "UTF-8"));
        }
        final Reply reply = user.get(query.toString());
        // The body is the failure message, so a refused command shows the server's answer.
        assertEquals(reply.body, 200, reply.code);
        return new JSONObject(reply.body);
    }
}
