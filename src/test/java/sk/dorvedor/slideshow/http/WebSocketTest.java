package sk.dorvedor.slideshow.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The web server upgrades an authenticated request to a websocket (WsResponder), and refuses it
 * without credentials.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSocketTest {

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
    public void acceptsAuthenticatedConnection() throws Exception {
        final OkHttpClient client = new OkHttpClient();
        final Response opened = connect(client, Credentials.basic("admin", "admin"));
        assertEquals(101, opened.code());
        final Response refused = connect(client, null);
        assertEquals(401, refused.code());
        client.dispatcher().executorService().shutdown();
    }

    /**
     * @return the handshake response: the one the socket opened with, or the failed one
     */
    private static Response connect(final OkHttpClient client, final String authorization) throws Exception {
        final Request.Builder request = new Request.Builder().url("ws://127.0.0.1:" + HttpServer.getInternalHttpPort() + "/");
        if (authorization != null) {
            request.header("Authorization", authorization);
        }
        final CompletableFuture<Response> handshake = new CompletableFuture<>();
        client.newWebSocket(request.build(), new WebSocketListener() {
            @Override
            public void onOpen(final WebSocket webSocket, final Response response) {
                assertTrue(webSocket.send("hello"));
                webSocket.close(1000, "done");
                handshake.complete(response);
            }

            @Override
            public void onFailure(final WebSocket webSocket, final Throwable t, final Response response) {
                if (response != null) {
                    handshake.complete(response);
                } else {
                    handshake.completeExceptionally(t);
                }
            }
        });
        return handshake.get(10, TimeUnit.SECONDS);
    }
}
