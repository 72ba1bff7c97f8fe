package sk.dorvedor.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.database.dao.FileDataDao;
import sk.dorvedor.slideshow.database.entity.FileData;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * The FTP server started with the web services: web users log in with their web password and
 * what they upload lands in the content folder, a zip unpacked, a dated name with a play window.
 */
@RunWith(RobolectricTestRunner.class)
public class FtpUploadTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private int port;

    @Before
    public void startWebServices() throws Exception {
        TempStorage.use(temp.getRoot());
        DatabaseManager.loadDatabase();
        // Port 0 picks a free port. The socket is closed at once so the FTP server can bind that
        // port.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        UserSettings.FTP_PORT.setValue(port);
        WebService.start();
    }

    @After
    public void stop() {
        WebService.stop();
        DatabaseManager.closeDatabase();
    }

    @Test
    public void webUserUploadsFilesAndZipsIntoContentFolder() throws Exception {
        // The FTP port is reported with a leading colon.
        assertEquals(":" + port, WebService.getActualFtpPort());
        final File content = new File(FileConstants.CONTENT_PATH);
        try (Ftp ftp = new Ftp(port)) {
            // 331 asks for the password and 530 refuses the login.
            assertEquals(331, ftp.command("USER admin"));
            assertEquals(530, ftp.command("PASS wrong"));
        }
        try (Ftp ftp = new Ftp(port)) {
            ftp.login("admin", "admin");
            // 226 means the transfer completed and the data connection was closed.
            assertEquals(226, ftp.store("hello.jpg", "hello".getBytes(StandardCharsets.UTF_8)));
            assertEquals(226, ftp.store("sale[2030-03-01_2030-03-02].jpg", new byte[]{1}));
            // 257 means the folder was created and 250 that the command was done.
            assertEquals(257, ftp.command("MKD shop"));
            assertEquals(250, ftp.command("CWD shop"));
            assertEquals(226, ftp.store("pack.zip", LoopbackHttpServer.zip("a.jpg", "A", "b/c.jpg", "C")));
        }
        assertEquals("hello", read(new File(content, "hello.jpg")));
        final FileData window = FileDataDao.getInstance().getFileData("sale[2030-03-01_2030-03-02].jpg");
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        assertEquals("2030-03-01 00:00:00", format.format(window.getStartWhen()));
        // The window's last day counts in full, up to 23:59:59.
        assertEquals("2030-03-02 23:59:59", format.format(window.getDeleteWhen()));
        // the zip is unpacked where it was uploaded, and removed
        assertEquals("A", read(new File(content, "shop/a.jpg")));
        assertEquals("C", read(new File(content, "shop/b/c.jpg")));
        assertFalse(new File(content, "shop/pack.zip").exists());
    }

    private static String read(final File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * The few FTP commands a client sends to upload, over a plain socket (passive mode).
     */
    private static final class Ftp implements AutoCloseable {
        /**
         * A passive reply gives h1,h2,h3,h4,p1,p2. The data port is p1 * 256 + p2, so 195,80 gives
         * 50000.
         */
        private static final Pattern PASV = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");
        private final Socket socket;
        private final BufferedReader in;
        private final Writer out;
        private String lastReply;

        Ftp(final int port) throws IOException {
            socket = new Socket("127.0.0.1", port);
            // A server that never answers fails the test after 20 s instead of hanging it.
            socket.setSoTimeout(20_000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            assertEquals(220, reply());
        }

        int reply() throws IOException {
            String line = in.readLine();
            // Every reply line starts with the three-digit code. A '-' after the code opens a
            // multi-line reply.
            final String code = line.substring(0, 3);
            // Once the inner loop ends, the line has a space after the code, so this loop runs at
            // most once.
            while (line.charAt(3) == '-') {
                // a multi-line reply ends with the code and a space
                do {
                    line = in.readLine();
                } while (!line.startsWith(code + " "));
            }
            // The last line is kept for store(), which reads the passive address from it.
            lastReply = line;
            return Integer.parseInt(code);
        }

        int command(final String command) throws IOException {
            out.write(command + "\r\n");
            out.flush();
            return reply();
        }

        void login(final String user, final String password) throws IOException {
            assertEquals(331, command("USER " + user));
            assertEquals(230, command("PASS " + password));
            // Binary type, so the uploaded bytes arrive unchanged.
            assertEquals(200, command("TYPE I"));
        }

        int store(final String name, final byte[] data) throws IOException {
            assertEquals(227, command("PASV"));
            final Matcher matcher = PASV.matcher(lastReply);
            assertTrue(lastReply, matcher.find());
            final int dataPort = Integer.parseInt(matcher.group(5)) * 256 + Integer.parseInt(matcher.group(6));
            // In passive mode the client connects to the data port before sending STOR.
            try (Socket data2 = new Socket("127.0.0.1", dataPort)) {
                assertEquals(150, command("STOR " + name));
                // Closing the data stream marks the end of the file. Only after it does the server
                // send the final reply read below.
                try (OutputStream stream = data2.getOutputStream()) {
                    stream.write(data);
                }
            }
            return reply();
        }

        @Override
        public void close() throws IOException {
            // QUIT is sent, and the socket is closed even if QUIT fails.
            try {
                command("QUIT");
            } finally {
                socket.close();
            }
        }
    }
}
