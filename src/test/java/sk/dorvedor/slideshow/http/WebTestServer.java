package sk.dorvedor.slideshow.http;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.InitializerImpl;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.PlatformDependentFactoryImpl;
import sk.dorvedor.slideshow.SlideshowActivity;
import sk.dorvedor.slideshow.TempStorage;
import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.localization.Language;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Starts the app's web server for a test the way StartupActivity does (file paths on a storage
 * folder, localization, platform factory, database, internal password, then the HTTP listener on a
 * free loopback port) and sends it real HTTP requests, as a browser or another program would.
 */
public final class WebTestServer {

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .followRedirects(false).readTimeout(90, TimeUnit.SECONDS).build(); // a benchmark run takes half a minute

    private static ActivityController<SlideshowActivity> slideshow;

    private WebTestServer() {
    }

    /**
     * Starts the server with the given folder as the device's external storage.
     */
    public static void start(final File storage) throws Exception {
        TempStorage.use(storage);
        Localization.setLanguage(UserSettings.LANGUAGE.getEnum(Language.class));
        PlatformDependentFactoryImpl.init();
        PlatformDependentFactory.getInitializer().initCommons();
        InitializerImpl.checkUpdate();
        try (ServerSocket socket = new ServerSocket(0)) {
            UserSettings.HTTP_PORT.setValue(socket.getLocalPort());
        }
        HttpServer.startServer(false);
    }

    /**
     * Starts the slideshow screen (what StartupActivity does after the server), for pages and API
     * operations that work on the playing panels.
     */
    /**
     * Starts the slideshow, first putting the sample image into the content folder under each of
     * the given names (which may name a subfolder).
     */
    public static void startSlideshow(final String... files) throws IOException {
        for (final String name : files) {
            final File file = new File(FileConstants.CONTENT_PATH, name);
            file.getParentFile().mkdirs();
            Files.copy(WebTestServer.class.getResourceAsStream("/sample-data/sample-image-1.jpg"), file.toPath());
        }
        slideshow = Robolectric.buildActivity(SlideshowActivity.class).setup();
    }

    public static void stop() {
        HttpServer.stopServer();
        if (slideshow != null) {
            slideshow.pause().stop().destroy();
            slideshow = null;
        }
        DatabaseManager.closeDatabase();
    }

    /**
     * @return client without a session
     */
    public static Client anonymous() {
        return new Client(null, null);
    }

    /**
     * @return client sending HTTP Basic credentials with each request
     */
    public static Client basic(final String username, final String password) {
        return new Client("Authorization", Credentials.basic(username, password));
    }

    /**
     * Logs in through the login form.
     *
     * @return client with the session cookie, or null when the login was refused
     */
    public static Client login(final String username, final String password) throws IOException {
        final Reply reply = anonymous().post("/login", "username", username, "password", password);
        final String setCookie = reply.header("Set-Cookie");
        return reply.code == 303 && setCookie != null ? new Client("Cookie", setCookie.substring(0, setCookie.indexOf(';'))) : null;
    }

    /**
     * A browser: sends its session cookie (or credentials) with each request and does not follow
     * redirects.
     */
    public static final class Client {
        private final String authHeader;
        private final String authValue;

        private Client(final String authHeader, final String authValue) {
            this.authHeader = authHeader;
            this.authValue = authValue;
        }

        public Reply get(final String pathAndQuery) throws IOException {
            return send(request(pathAndQuery).get());
        }

        /**
         * Posts a urlencoded form.
         *
         * @param fields names and values in turn
         */
        public Reply post(final String path, final String... fields) throws IOException {
            final FormBody.Builder form = new FormBody.Builder();
            for (int i = 0; i < fields.length; i += 2) {
                form.add(fields[i], fields[i + 1]);
            }
            return send(request(path).post(form.build()));
        }

        /**
         * Posts a multipart form with one file, as a file input sends it.
         *
         * @param fields names and values of other form fields in turn
         */
        public Reply upload(final String path, final String fileField, final String fileName, final byte[] content,
                final String... fields) throws IOException {
            final MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart(fileField, fileName, RequestBody.create(content, MediaType.get("application/octet-stream")));
            for (int i = 0; i < fields.length; i += 2) {
                form.addFormDataPart(fields[i], fields[i + 1]);
            }
            return send(request(path).post(form.build()));
        }

        private Request.Builder request(final String path) {
            final Request.Builder builder = new Request.Builder()
                    .url("http://127.0.0.1:" + HttpServer.getInternalHttpPort() + path);
            return authHeader == null ? builder : builder.header(authHeader, authValue);
        }

        private static Reply send(final Request.Builder request) throws IOException {
            try (okhttp3.Response response = CLIENT.newCall(request.build()).execute()) {
                return new Reply(response.code(), response.body().string(), response.headers());
            }
        }
    }

    /**
     * Status, body and headers of a response.
     */
    public static final class Reply {
        public final int code;
        public final String body;
        private final okhttp3.Headers headers;

        Reply(final int code, final String body, final okhttp3.Headers headers) {
            this.code = code;
            this.body = body;
            this.headers = headers;
        }

        public String header(final String name) {
            return headers.get(name);
        }

        /**
         * @return value of the first form field with the name, null when there is none
         */
        public String field(final String name) {
            final Matcher matcher = Pattern.compile("name=['\"]" + Pattern.quote(name)
                    + "['\"][^>]*value=['\"]([^'\"]*)['\"]").matcher(body);
            return matcher.find() ? matcher.group(1) : null;
        }
    }
}
