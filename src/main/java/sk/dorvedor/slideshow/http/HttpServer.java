package sk.dorvedor.slideshow.http;

import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLServerSocketFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.WebService;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.http.page.LoginFormPage;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Built-in web server (NanoHTTPD with websockets): the HTTP listener, the HTTPS listener with the
 * device certificate, login and logout, static files, content files, the websocket upgrade and
 * the handler for requests tunnelled from other devices. Every other request is answered by the
 * responder from {@link PlatformDependentFactory}, for the authenticated user.
 */
public class HttpServer extends NanoWSD {

    private static final Logger LOG = LoggerFactory.getLogger(HttpServer.class);
    /**
     * Realm of the Basic auth challenge.
     */
    private static final String REALM = "Slideshow";
    /**
     * Set while a {@link TunnelHandler} serves requests on the current thread.
     */
    private static final ThreadLocal<Boolean> TUNNELED = new ThreadLocal<>();

    /**
     * Created once and kept across restarts of the listeners.
     */
    private static Authenticator authenticator;
    private static HttpServer httpInstance;
    private static HttpServer httpsInstance;
    private static int internalHttpPort;
    private static int internalHttpsPort;
    /**
     * Empty until a start; each start sets them to ":" plus the bound port, and the setters may
     * override them afterwards.
     */
    private static String actualHttpPort = "";
    private static String actualHttpsPort = "";

    private HttpServer(final String hostname, final int port) {
        super(hostname, port);
    }

    /**
     * Starts the HTTP listener and, with web services enabled, the HTTPS listener. Ports up to
     * 1024 can't be bound by the app, so the listeners then use the next free port from 8080 or
     * 8443 ({@link WebService} may redirect the configured port to it). The HTTP listener
     * accepts only local connections when web services are disabled or non-SSL interfaces are
     * turned off.
     *
     * @param webServicesEnabled true to serve the network (and start HTTPS)
     */
    public static synchronized void startServer(final boolean webServicesEnabled) throws IOException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        // Stopping first means a restart never leaves an older listener bound.
        stopServer();
        if (authenticator == null) {
            authenticator = new Authenticator();
        }
        // remote binds to all interfaces (null host); otherwise only loopback is served.
        final boolean remote = webServicesEnabled && !UserSettings.DISABLE_NON_SSL_INTERFACES.getBoolean();
        // The free-port search starts at the configured port, or at 8080 when that is 1024 or
        // less.
        final int httpPort = WebService.getNextFreePort(internalPort(UserSettings.HTTP_PORT.getInteger(), 8080));
        final HttpServer http = new HttpServer(remote ? null : "127.0.0.1", httpPort);
        // false: the listener threads are not daemon threads.
        http.start(SOCKET_READ_TIMEOUT, false);
        // Stored only after start succeeded. If HTTPS then fails, HTTP stays running and the
        // exception propagates.
        httpInstance = http;
        internalHttpPort = httpPort;
        actualHttpPort = ":" + httpPort;
        LOG.info("HTTP server started on port {}", httpPort);

        if (webServicesEnabled) {
            final int httpsPort = WebService.getNextFreePort(internalPort(UserSettings.HTTPS_PORT.getInteger(), 8443));
            final HttpServer https = new HttpServer(null, httpsPort);
            // The listener must be made secure before it is started.
            https.makeSecure(createSslServerSocketFactory(), null);
            https.start(SOCKET_READ_TIMEOUT, false);
            httpsInstance = https;
            internalHttpsPort = httpsPort;
            actualHttpsPort = ":" + httpsPort;
            LOG.info("HTTPS server started on port {}", httpsPort);
        }
    }

    private static int internalPort(final Integer port, final int fallback) {
        // Example: null, 80 or 1024 give the fallback; 8081 stays 8081.
        return port != null && port > 1024 ? port : fallback;
    }

    /**
     * Loads the device certificate (PKCS12 file {@link FileConstants#CERTIFICATE_FILE} protected by
     * {@link SystemSettings#getHttpsCertPassword()}).
     */
    private static SSLServerSocketFactory createSslServerSocketFactory() throws IOException,
            KeyStoreException, NoSuchAlgorithmException, CertificateException, UnrecoverableKeyException {
        final String password = SystemSettings.getHttpsCertPassword();
        // A missing password becomes an empty one.
        final char[] passwordChars = password == null ? new char[0] : password.toCharArray();
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(FileConstants.CERTIFICATE_FILE)) {
            keyStore.load(in, passwordChars);
        }
        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password unlocks both the store and the key.
        keyManagerFactory.init(keyStore, passwordChars);
        return makeSSLSocketFactory(keyStore, keyManagerFactory);
    }

    /**
     * Stops both listeners.
     */
    public static synchronized void stopServer() {
        if (httpInstance != null) {
            httpInstance.stop();
            httpInstance = null;
            LOG.info("HTTP server stopped");
        }
        if (httpsInstance != null) {
            httpsInstance.stop();
            httpsInstance = null;
        }
        // The actual ports are not reset, so they keep their last values.
        internalHttpPort = 0;
        internalHttpsPort = 0;
    }

    /**
     * @return HTTP listener, null when stopped
     */
    public static HttpServer getHttpInstance() {
        return httpInstance;
    }

    /**
     * @return port the HTTP listener is bound to, 0 when stopped
     */
    public static int getInternalHttpPort() {
        return internalHttpPort;
    }

    /**
     * @return port the HTTPS listener is bound to, 0 when stopped
     */
    public static int getInternalHttpsPort() {
        return internalHttpsPort;
    }

    /**
     * @return port as seen from the network, for URLs, examples: "", ":8080"
     */
    public static String getActualHttpPort() {
        return actualHttpPort;
    }

    public static void setActualHttpPort(final String port) {
        actualHttpPort = port;
    }

    /**
     * @return HTTPS port as seen from the network, for URLs, examples: "", ":8443"
     */
    public static String getActualHttpsPort() {
        return actualHttpsPort;
    }

    public static void setActualHttpsPort(final String port) {
        actualHttpsPort = port;
    }

    /**
     * @return MIME type for the file name, "application/octet-stream" when unknown
     */
    public static String resolveMimeType(final String fileName) {
        // Lowercased so "PHOTO.JPG" resolves like "photo.jpg". NanoHTTPD's own table is the
        // fallback.
        final String mimeType = URLConnection.guessContentTypeFromName(fileName.toLowerCase(Locale.US));
        return mimeType != null ? mimeType : getMimeTypeForFile(fileName);
    }

    /**
     * @return handler serving the HTTP requests that come through the streams of a tunnel
     */
    public TunnelHandler getTunnelHandler(final InputStream inputStream, final OutputStream outputStream,
                                          final InetAddress address) {
        // An inner class, so it can use this server's temp file manager and HTTP sessions.
        return new TunnelHandler(inputStream, outputStream, address);
    }

    @Override
    protected WebSocket openWebSocket(final IHTTPSession session) {
        return PlatformDependentFactory.getWsResponder(session);
    }

    @Override
    public Response serve(final IHTTPSession session) {
        final Map<String, String> headers = session.getHeaders();
        // Only the tunnel handler may mark a request as tunnelled
        headers.remove("tunneled");
        final boolean tunneled = Boolean.TRUE.equals(TUNNELED.get());
        if (tunneled) {
            headers.put("tunneled", "true");
        }
        // Tunnelled requests never count as local, whatever address they report.
        final boolean isLocalhost = !tunneled && "127.0.0.1".equals(session.getRemoteIpAddress());
        final String uri = session.getUri();
        try {
            // Public resources
            if (uri.startsWith("/web/")) {
                // Static resources are served before any login check.
                return serveResource("web/" + uri.substring("/web/".length()));
            }
            if (uri.startsWith("/weather-icons/")) {
                return serveResource("weather/" + uri.substring("/weather-icons/".length()));
            }

            // Tunnelled and direct sessions use different cookies.
            final String cookieName = tunneled ? Authenticator.TUNNEL_COOKIE_NAME : Authenticator.COOKIE_NAME;
            final String sessionCookie = session.getCookies().read(cookieName);
            if (uri.equals("/login")) {
                // The body is parsed first so posted form fields appear in getParms.
                parseBody(session);
                final LoginFormPage page = new LoginFormPage(authenticator, session.getMethod(), session.getParms(), headers);
                final Response response = Responder.createResponse(page.getPage(), null, isLocalhost, headers);
                if (page.getCookie() != null) {
                    response.addHeader("Set-Cookie", page.getCookie().getHeaderValue());
                }
                return response;
            }
            if (uri.equals("/logout")) {
                authenticator.logout(sessionCookie);
                final Response response = Responder.createResponse("redirect:/login", null, isLocalhost, headers);
                // An empty value with Max-Age 0 makes the browser delete the cookie.
                response.addHeader("Set-Cookie", new HttpCookie(cookieName, "", 0).getHeaderValue());
                return response;
            }

            // Only the callbacks of cloud logins are served without a user
            final AccessUser user = uri.startsWith("/public/")
                    ? null : authenticator.authenticate(headers.get("authorization"), sessionCookie);
            // /public/ requests go on without a user; all others need one.
            if (user == null && !uri.startsWith("/public/")) {
                return askForLogin(session, isLocalhost);
            }
            // Websockets only for logged-in users; a /public/ websocket request falls through to
            // the responder.
            if (user != null && isWebsocketRequested(session)) {
                return super.serve(session);
            }
            if (uri.startsWith("/slideshow/")) {
                return serveContentFile(uri.substring("/slideshow/".length()), headers.get("range"));
            }
            // "/webdav" and paths under it only; "/webdavx" is not matched.
            if (uri.equals("/webdav") || uri.startsWith("/webdav/")) {
                return serveWebdav(session, uri.substring("/webdav".length()));
            }
            // Upload temp files, keyed by parameter name, go to the responder.
            final Map<String, String> files = parseBody(session);
            return PlatformDependentFactory.getResponder(user, isLocalhost)
                    .getResponse(session, uri, session.getMethod(), session.getParms(), files);
        } catch (Exception e) {
            LOG.error("Can't process request {}", uri, e);
            // Any failure becomes a 500 response carrying the exception text.
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, "Internal error: " + e);
        }
    }

    /**
     * Reads the body of a POST or PUT request into the parameters.
     *
     * @return uploaded files: parameter name to temporary file
     */
    private static Map<String, String> parseBody(final IHTTPSession session) throws IOException, ResponseException {
        final Map<String, String> files = new HashMap<>();
        if (session.getMethod() == Method.POST || session.getMethod() == Method.PUT) {
            // Bodies of other methods stay unread.
            session.parseBody(files);
        }
        return files;
    }

    /**
     * Basic auth challenge for the local web view and for clients that sent credentials, the
     * login form for the others.
     */
    private static Response askForLogin(final IHTTPSession session, final boolean isLocalhost)
            throws UnsupportedEncodingException {
        final Response response;
        // The local web view and clients that already sent credentials get a Basic challenge;
        // browsers are redirected to the login form.
        if (isLocalhost || session.getHeaders().containsKey("authorization")) {
            response = newFixedLengthResponse(Response.Status.UNAUTHORIZED, MIME_PLAINTEXT, "Unauthorized");
            response.addHeader("WWW-Authenticate", "Basic realm=\"" + REALM + "\"");
        } else {
            // The query is kept only for GET, because the 303 redirect makes the client repeat the
            // request as a GET.
            final String query = session.getMethod() == Method.GET ? session.getQueryParameterString() : null;
            final String target = query == null || query.isEmpty() ? session.getUri() : session.getUri() + "?" + query;
            response = newFixedLengthResponse(Response.Status.REDIRECT_SEE_OTHER, MIME_PLAINTEXT, "");
            // Example: "/a?b=c" gives "/login?redirect=%2Fa%3Fb%3Dc".
            response.addHeader("Location", "/login?redirect=" + URLEncoder.encode(target, "UTF-8"));
        }
        // The body of the request was not read
        response.closeConnection(true);
        return response;
    }

    /**
     * Serves a file from the class path.
     */
    private static Response serveResource(final String path) {
        // Any path containing "..", even inside a name, is not found.
        final InputStream stream = path.contains("..") ? null : HttpServer.class.getClassLoader().getResourceAsStream(path);
        if (stream == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        // Chunked, because the resource length is not known in advance.
        return newChunkedResponse(Response.Status.OK, resolveMimeType(path), stream);
    }

    /**
     * Serves a file from the content folder, or the part of it asked by a "bytes=start-end" range.
     */
    public static Response serveContentFile(final String path, final String range) throws IOException {
        // Canonical paths resolve ".." and links, so the prefix check compares real locations.
        final File base = new File(FileConstants.CONTENT_PATH).getCanonicalFile();
        final File file = new File(base, path).getCanonicalFile();
        // The separator keeps a sibling such as "content2" out of "content". The base itself is
        // never served here.
        if (!file.getPath().startsWith(base.getPath() + File.separator) || !file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        final String mimeType = resolveMimeType(file.getName());
        final long length = file.length();
        // The stream is handed to the response, which sends it and then closes it.
        final FileInputStream stream = new FileInputStream(file);
        // Only "bytes=start-" and "bytes=start-end" are honoured. Suffix ranges such as
        // "bytes=-500", and multiple ranges, get the whole file with 200.
        if (range != null && range.matches("bytes=\\d+-\\d*")) {
            final String[] bounds = range.substring("bytes=".length()).split("-", 2);
            final long start = Long.parseLong(bounds[0]);
            // The end is clamped to the last byte. Example: length 1000 and "bytes=900-2000" give
            // bytes 900-999, 100 bytes.
            final long end = bounds[1].isEmpty() ? length - 1 : Math.min(Long.parseLong(bounds[1]), length - 1);
            if (start > end) {
                stream.close();
                final Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                response.addHeader("Content-Range", "bytes */" + length);
                return response;
            }
            // start is at most length - 1 here, so the skip stays inside the file.
            IOUtils.skipFully(stream, start);
            final Response response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mimeType, stream, end - start + 1);
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            return response;
        }
        return newFixedLengthResponse(Response.Status.OK, mimeType, stream, length);
    }

    /**
     * Read-only WebDAV share of the content folder, which other devices synchronize from
     * ("synchronize files" on the communication page, WebdavCloudGrabber): OPTIONS, PROPFIND with
     * depth 0 or 1 (a larger depth is answered as 1), GET and HEAD.
     *
     * @param path path in the content folder, "" or starting with "/"
     */
    private static Response serveWebdav(final IHTTPSession session, final String path) throws IOException, ResponseException {
        // Reads the request body (the PROPFIND query), which is not needed: all properties are sent
        session.parseBody(new HashMap<>());
        final Method method = session.getMethod();
        if (method == Method.GET || method == Method.HEAD) {
            final Response response = serveContentFile(path, session.getHeaders().get("range"));
            if (method == Method.HEAD) {
                // NanoHTTPD would send the body of a HEAD response too: only its length is kept
                IOUtils.closeQuietly(response.getData());
                response.setData(new ByteArrayInputStream(new byte[0]));
            }
            return response;
        }
        if (method != Method.PROPFIND) {
            // OPTIONS gets 200. Every other method gets 405, because the share is read-only.
            final Response response = newFixedLengthResponse(method == Method.OPTIONS ? Response.Status.OK
                    : Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "");
            response.addHeader("DAV", "1");
            response.addHeader("Allow", "OPTIONS, PROPFIND, GET, HEAD");
            return response;
        }
        final File base = new File(FileConstants.CONTENT_PATH).getCanonicalFile();
        final File target = new File(base, path).getCanonicalFile();
        // && binds tighter than ||. Unlike serveContentFile, the base folder itself is allowed.
        if (!target.equals(base) && !target.getPath().startsWith(base.getPath() + File.separator) || !target.exists()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        // Without a Depth header, or with "1" or "infinity", a folder is listed with its children;
        // the folder itself comes first. "0" lists only the target.
        final File[] files = target.isDirectory() && !"0".equals(session.getHeaders().get("depth"))
                ? ArrayUtils.insert(0, target.listFiles(), target) : new File[]{target};
        // HTTP date in GMT. A new formatter per request, because SimpleDateFormat is not
        // thread-safe.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        final StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><d:multistatus xmlns:d=\"DAV:\">");
        for (final File file : files) {
            final StringBuilder href = new StringBuilder("/webdav");
            // Names are taken relative to the base. The base itself gives no names, so its href is
            // "/webdav/".
            for (final String name : file.getPath().substring(base.getPath().length()).split(File.separator)) {
                if (!name.isEmpty()) {
                    // URLEncoder writes spaces as '+', which is wrong in a path. Example: "my
                    // file.jpg" becomes "my%20file.jpg".
                    href.append('/').append(URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
                }
            }
            // Folders get a trailing slash and the collection type; files get their length.
            xml.append("<d:response><d:href>").append(href).append(file.isDirectory() ? "/" : "")
                    .append("</d:href><d:propstat><d:prop><d:getlastmodified>").append(dateFormat.format(new Date(file.lastModified())))
                    .append(file.isDirectory() ? "</d:getlastmodified><d:resourcetype><d:collection/></d:resourcetype>"
                            : "</d:getlastmodified><d:resourcetype/><d:getcontentlength>" + file.length() + "</d:getcontentlength>")
                    .append("</d:prop><d:status>HTTP/1.1 200 OK</d:status></d:propstat></d:response>");
        }
        // 207 Multi-Status, as PROPFIND expects.
        return newFixedLengthResponse(Response.Status.MULTI_STATUS, "application/xml; charset=utf-8", xml.append("</d:multistatus>").toString());
    }

    /**
     * Serves the HTTP requests coming through a tunnel from another device (streams of a UDT
     * socket) until the tunnel closes. Requests are marked with the header "tunneled".
     */
    public class TunnelHandler implements Runnable {
        private final InputStream inputStream;
        private final OutputStream outputStream;
        private final InetAddress address;

        TunnelHandler(final InputStream inputStream, final OutputStream outputStream, final InetAddress address) {
            this.inputStream = inputStream;
            this.outputStream = outputStream;
            this.address = address;
        }

        @Override
        public void run() {
            // Each tunnel has its own temp file manager. It is cleared at the end, which deletes
            // the upload temp files.
            final TempFileManager tempFileManager = getTempFileManagerFactory().create();
            // serve reads the flag from this thread. It is removed in finally so a reused thread
            // doesn't keep it.
            TUNNELED.set(Boolean.TRUE);
            try {
                final HTTPSession session = new HTTPSession(tempFileManager, inputStream, outputStream, address);
                while (true) {
                    // Each execute serves one request; the loop ends only by an exception, when
                    // the tunnel closes.
                    session.execute();
                }
            } catch (SocketException | SocketTimeoutException e) {
                // Tunnel closed
            } catch (IOException e) {
                LOG.debug("Tunnel connection ended", e);
            } finally {
                TUNNELED.remove();
                // The tunnel streams are closed here, whatever ended the loop.
                IOUtils.closeQuietly(inputStream, outputStream);
                tempFileManager.clear();
            }
        }
    }
}
