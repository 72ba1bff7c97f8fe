package sk.dorvedor.slideshow;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * A web server on 127.0.0.1 and a free port that serves the files put into it (404 for others),
 * as a content source for the player's downloads.
 */
public final class LoopbackHttpServer implements AutoCloseable {

    /**
     * A concurrent map, because the test puts files while the server's handler reads them.
     */
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LoopbackHttpServer() throws IOException {
        // Port 0 takes a free port. A backlog of 0 leaves the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is matched, so a query string is ignored.
            final byte[] body = files.get(exchange.getRequestURI().getPath());
            // A length of -1 sends no body, as for a 404.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
    }

    /**
     * Serves the bytes at the path and returns its URL.
     */
    public String put(final String path, final byte[] body) {
        files.put(path, body);
        // The URL carries the port chosen at bind time.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    /**
     * @param namesAndContents entry name, content, entry name, content, ...
     * @return a zip archive of the entries
     */
    public static byte[] zip(final String... namesAndContents) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Arguments come in pairs. An odd count throws on the last name.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes("UTF-8"));
            }
        }
        return bytes.toByteArray();
    }
}
