package sk.dorvedor.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Other apps ask the provider (authority from the manifest) for the port of the running web server.
 */
@RunWith(RobolectricTestRunner.class)
public class PortContentProviderTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @After
    public void tearDown() {
        HttpServer.stopServer();
    }

    @Test
    public void givesPortOfRunningHttpServerAndNothingWhenStopped() throws Exception {
        TempStorage.use(temp.getRoot());
        InitializerImpl.checkUpdate(); // sets the internal password the web server's authenticator needs
        // The authority must match the provider's authority in the manifest, which other apps
        // query.
        Robolectric.setupContentProvider(PortContentProvider.class, "sk.dorvedor.slideshow.port");
        final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        final Uri uri = Uri.parse("content://sk.dorvedor.slideshow.port");
        // With no server running, the call answers null rather than a bundle.
        assertNull(resolver.call(uri, "getOpenPort", null, null));

        final int port;
        // Binding port 0 finds a free port. The socket is closed so the server can take that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        UserSettings.HTTP_PORT.setValue(port);
        HttpServer.startServer(false);
        final Bundle answer = resolver.call(uri, "getOpenPort", null, null);
        // The bundle's "port" is the port the server was started on.
        assertEquals(port, answer.getInt("port"));

        HttpServer.stopServer();
        // Null again once the server stops.
        assertNull(resolver.call(uri, "getOpenPort", null, null));
    }
}
