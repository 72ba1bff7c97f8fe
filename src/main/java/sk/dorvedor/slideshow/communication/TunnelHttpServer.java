/*
 * Bridges local TCP clients to a remote device over UDT. A single static instance listens on an
 * OS-chosen port. For each accepted connection, it fetches a UDT client for the configured device
 * MID and starts two copy threads, one per direction. A fair semaphore with 8 permits caps
 * concurrent tunnels. A permit is taken after accept and released when the socket-to-UDT direction
 * ends, or at once if no client can be obtained. startServer stops any previous instance first, so
 * only one device is tunnelled at a time.
 */
package sk.dorvedor.slideshow.communication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.Semaphore;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import udt.UDTClient;
import udt.UDTInputStream;
import udt.UDTOutputStream;
import udt.exception.UdtException;

/**
 * HTTP server which handles the incoming connections for the tunnel.
 *
 */
public class TunnelHttpServer implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(TunnelHttpServer.class);
    /**
     * The one running instance, replaced by startServer and cleared by stopServer; accessed
     * without synchronization.
     */
    private static TunnelHttpServer INSTANCE;

    private final ServerSocket serverSocket;
    private final String deviceMid;
    /**
     * Caps simultaneous tunnels at 8; fairness makes waiting accepts get permits in arrival order.
     */
    private final Semaphore semaphore = new Semaphore(8, true);
    /**
     * Volatile, so the accept thread sees the stop flag set by another thread.
     */
    private volatile boolean shouldRun = true;
    private Thread serverThread;

    private TunnelHttpServer(ServerSocket serverSocket, String deviceMid) {
        this.serverSocket = serverSocket;
        this.deviceMid = deviceMid;
    }

    /**
     * Owns the tunnel's permit: however this direction ends, it closes both streams of both sides
     * and the UDT client, then releases the permit exactly once.
     */
    private void copySocketToUdt(InputStream socketInputStream, OutputStream udtOutputStream,
            OutputStream socketOutputStream, InputStream udtInputStream, UDTClient client) {
        try {
            // A 1200-byte buffer, so each write to the UDT stream is at most 1200 bytes.
            IOUtils.copy(socketInputStream, udtOutputStream, 1200);
        } catch (IOException e) {
            // Something happened, transmission ended...
        } finally {
            IOUtils.closeQuietly(socketInputStream, socketOutputStream, udtInputStream,
                    udtOutputStream, client);
            semaphore.release();
        }
    }

    /**
     * Closing everything on exit also ends the opposite direction's copy; the permit is not
     * touched here, so the tunnel releases it only once.
     */
    private static void copyUdtToSocket(InputStream udtInputStream, OutputStream socketOutputStream,
            InputStream socketInputStream, OutputStream udtOutputStream, UDTClient client) {
        try {
            IOUtils.copy(udtInputStream, socketOutputStream, 8192);
        } catch (IOException e) {
            // Something happened, transmission ended...
        } finally {
            IOUtils.closeQuietly(socketInputStream, socketOutputStream, udtInputStream,
                    udtOutputStream, client);
        }
    }

    public static void runUdtToSocketCopy(InputStream udtInputStream, OutputStream socketOutputStream,
            InputStream socketInputStream, OutputStream udtOutputStream, UDTClient client) {
        copyUdtToSocket(udtInputStream, socketOutputStream, socketInputStream, udtOutputStream, client);
    }

    /**
     * Starts the server. Stops the old instance first, if there's one.
     *
     * @param deviceMid target device MID, used to retrieve the {@link UDTClient} instance
     * @return port which was used
     * @throws IOException if an error occurs
     */
    public static int startServer(String deviceMid) throws IOException {
        // Binding port 0 lets the OS pick a free port, which is returned so the caller knows where
        // to connect.
        stopServer();
        ServerSocket serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(0));
        INSTANCE = new TunnelHttpServer(serverSocket, deviceMid);
        INSTANCE.serverThread = new Thread(INSTANCE, "SocketServer-to-UDT dispatcher thread");
        INSTANCE.serverThread.start();
        int port = serverSocket.getLocalPort();
        LOG.info("Started tunnel HTTP server for device {} on port {}", deviceMid, port);
        return port;
    }

    /**
     * Stops the server if started.
     */
    public static void stopServer() {
        if (INSTANCE != null) {
            LOG.info("Stopping tunnel HTTP server for device {}", INSTANCE.deviceMid);
            // Set before closing the socket, so the accept loop treats the resulting exception as
            // shutdown rather than an error.
            INSTANCE.shouldRun = false;
            IOUtils.closeQuietly(INSTANCE.serverSocket);
            // The interrupt ends a wait in semaphore.acquire; a blocked accept is ended by the
            // socket close above.
            INSTANCE.serverThread.interrupt();
            INSTANCE = null;
        }
    }

    /**
     * Starts both copy threads and returns at once; from then on, the socket-to-UDT thread is
     * responsible for the permit acquired in run().
     */
    public void processClient(Socket clientSocket, UDTClient udtClient) throws IOException {
        LOG.trace("Connecting socket {} with UDTClient {}", clientSocket, udtClient);
        InputStream socketInputStream = clientSocket.getInputStream();
        OutputStream socketOutputStream = clientSocket.getOutputStream();
        UDTInputStream udtClientInputStream = udtClient.getInputStream();
        UDTOutputStream udtClientOutputStream = udtClient.getOutputStream();
        Thread socketToUdtCopy = new Thread(() -> copySocketToUdt(socketInputStream,
                udtClientOutputStream, socketOutputStream, udtClientInputStream, udtClient),
                "Socket-to-UDT copy thread");
        Thread udtToSocketCopy = new Thread(() -> copyUdtToSocket(udtClientInputStream,
                socketOutputStream, socketInputStream, udtClientOutputStream, udtClient),
                "UDT-to-socket copy thread");
        socketToUdtCopy.start();
        udtToSocketCopy.start();
    }

    @Override
    public void run() {
        try {
            while (shouldRun) {
                try {
                    Socket clientSocket = serverSocket.accept();
                    // The permit is taken after accept, so a ninth client is accepted but waits
                    // here until some tunnel ends.
                    semaphore.acquire();
                    UDTClient udtClient = null;
                    try {
                        udtClient = CommunicationService.getUdtClient(deviceMid);
                        // No client for the device: the connection is closed and its permit
                        // returned right away, since no copy thread exists to release it.
                        if (udtClient == null) {
                            clientSocket.close();
                            semaphore.release();
                            continue;
                        }
                        processClient(clientSocket, udtClient);
                    } catch (IOException e) {
                        // The device can't be reached: the connection is dropped and its permit
                        // returned, as above
                        IOUtils.closeQuietly(clientSocket, udtClient);
                        semaphore.release();
                        // Rethrown so the outer handler logs it; the loop then keeps accepting.
                        throw e;
                    }
                } catch (InterruptedException e) {
                    // An interrupt from stopServer while waiting for a permit ends the loop.
                    break;
                } catch (IOException e) {
                    // After stopServer closes the socket, accept throws with shouldRun false, and
                    // the loop exits quietly. While running, the error is logged and accepting
                    // continues; UdtException is logged without a stack trace.
                    if (shouldRun) {
                        if (e instanceof UdtException) {
                            LOG.warn("Error while accepting socket: {}", e.getMessage());
                        } else {
                            LOG.warn("Error while accepting socket", e);
                        }
                    } else {
                        break;
                    }
                }
            }
        } finally {
            // The listening socket is closed on every exit from the loop.
            IOUtils.closeQuietly(serverSocket);
        }
    }
}
