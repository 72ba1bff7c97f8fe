/*
 * Starts and stops network services: an Apache FtpServer on an unprivileged port, then, with root,
 * iptables redirects from configured low ports to the internal FTP, HTTP and HTTPS ports, then the
 * communication and OSC services. The FTP server, its bound port and its published port suffix are
 * static state shared by these methods. start runs startFtpServer before redirectPorts, so the
 * redirect targets the port it bound and can overwrite the suffix it set.
 */
package sk.dorvedor.slideshow;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Objects;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.CommunicationService;
import sk.dorvedor.slideshow.csv.UploadFileChecker;
import sk.dorvedor.slideshow.ftp.FtpUserManager;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.osc.OscService;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;
import sk.dorvedor.slideshow.utils.Shell;

public class WebService {

    private static final Logger LOG = LoggerFactory.getLogger(WebService.class);
    private static FtpServer ftpServer;
    /**
     * Stays null until the FTP server starts or an FTP port redirect succeeds.
     */
    private static String actualFtpPort;
    /**
     * Port the FTP listener binds to, which can differ from the configured FTP port.
     */
    private static int internalFtpPort;

    /**
     * @return actual FTP port, examples: "", ":8080", ":2000"
     */
    public static String getActualFtpPort() {
        return actualFtpPort;
    }

    /**
     * Finds next free port
     *
     * @param startPort start port to try
     * @return next free port, never lower that startPort
     */
    public static int getNextFreePort(int startPort) {
        // Binds each port in turn and closes the socket at once, and any IOException moves to the
        // next port. With 8021 and 8022 busy, a start of 8021 yields 8023.
        int candidate = startPort;
        while (true) {
            try (ServerSocket serverSocket = new ServerSocket(candidate)) {
                serverSocket.setReuseAddress(true);
                break;
            } catch (IOException e) {
                candidate++;
            }
        }
        if (candidate != startPort) {
            LOG.warn("Port {} is already used, using port {} instead", startPort, candidate);
        }
        return candidate;
    }

    private static void redirectPorts() {
        try {
            LOG.debug("Redirecting ports");
            ArrayList<Couple> ports = new ArrayList<>(3);
            int ftpPort = UserSettings.FTP_PORT.getInteger();
            // Only configured ports at or below 1024 are redirected, matching startFtpServer,
            // which moves such FTP ports to 8021 or above.
            if (ftpPort <= 1024) {
                ports.add(new Couple(ftpPort, internalFtpPort));
            }
            int httpPort = UserSettings.HTTP_PORT.getInteger();
            if (httpPort <= 1024) {
                ports.add(new Couple(httpPort, HttpServer.getInternalHttpPort()));
            }
            int httpsPort = UserSettings.HTTPS_PORT.getInteger();
            if (httpsPort <= 1024) {
                ports.add(new Couple(httpsPort, HttpServer.getInternalHttpsPort()));
            }
            for (Couple entry : ports) {
                // Protocol 6 is TCP; for FTP 21 with internal 8021 the rule appends --dport 21 -j
                // REDIRECT --to-port 8021 to the nat PREROUTING chain.
                String command = "iptables -t nat -A PREROUTING -p 6 --dport " + entry.getFirst()
                        + " -j REDIRECT --to-port " + entry.getSecond();
                int exitCode = Shell.process(command);
                if (exitCode != 0) {
                    LOG.error("Can't redirect port {}, returned {}", entry, exitCode);
                } else {
                    // The target port tells which service the rule serves; the published suffix is
                    // empty for the protocol default, so HTTP 80 gives an empty suffix and HTTP 81
                    // gives ":81".
                    if (Objects.equals(entry.getSecond(), HttpServer.getInternalHttpPort())) {
                        String actualHttpPort = Objects.equals(entry.getFirst(), 80) ? "" : ":" + entry.getFirst();
                        HttpServer.setActualHttpPort(actualHttpPort);
                    } else if (Objects.equals(entry.getSecond(), HttpServer.getInternalHttpsPort())) {
                        String actualHttpsPort = Objects.equals(entry.getFirst(), 443) ? "" : ":" + entry.getFirst();
                        HttpServer.setActualHttpsPort(actualHttpsPort);
                    } else if (Objects.equals(entry.getSecond(), internalFtpPort)) {
                        actualFtpPort = Objects.equals(entry.getFirst(), 21) ? "" : ":" + entry.getFirst();
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("Can't redirect ports", e);
        }
    }

    /**
     * Starts all web services.
     */
    public static void start() {
        // Start FTP server
        if (!UserSettings.DISABLE_NON_SSL_INTERFACES.getBoolean()) {
            // This FTP server has no TLS, so it is skipped when non-SSL interfaces are disabled.
            startFtpServer();
        }

        // iptables rules need root; without it no redirect is made and the FTP suffix keeps the
        // internal port.
        if (Shell.isRootEnabled()) {
            redirectPorts();
        }

        // Start communication services
        CommunicationService.start();

        // Start OSC service
        OscService.getInstance().start();
    }

    private static void startFtpServer() {
        LOG.debug("Starting FTP server");
        // A second start while running is ignored, and a stopped server is replaced by a new
        // instance.
        if (ftpServer != null && !ftpServer.isStopped()) {
            LOG.warn("FTP server is already running");
            return;
        }
        try {
            FtpServerFactory serverFactory = new FtpServerFactory();
            ListenerFactory listenerFactory = new ListenerFactory();
            internalFtpPort = UserSettings.FTP_PORT.getInteger();
            if (internalFtpPort <= 1024) {
                // Ports up to 1024 are redirected by iptables, use port 8021 instead
                internalFtpPort = 8021;
            }
            // Configured ports above 1024 are used as given; either way the search moves upward
            // past busy ports.
            internalFtpPort = getNextFreePort(internalFtpPort);
            listenerFactory.setPort(internalFtpPort);
            serverFactory.addListener("default", listenerFactory.createListener());

            serverFactory.setUserManager(new FtpUserManager());

            // Handle new uploads
            serverFactory.getFtplets().put("ftplet", new DefaultFtplet() {
                @Override
                public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException {
                    UploadFileChecker.checkZipAndFileName(
                            session.getFileSystemView().getWorkingDirectory().getAbsolutePath(),
                            request.getArgument());
                    return null;
                }
            });
            ftpServer = serverFactory.createServer();
            ftpServer.start();
            // The published suffix starts as the internal port, and a later redirectPorts may
            // replace it.
            actualFtpPort = ":" + internalFtpPort;
        } catch (Exception ex) {
            LOG.error("Can't start FTP server", ex);
        }
    }

    /**
     * Stops all web services
     */
    public static void stop() {
        // Only the FTP server is stopped; the communication and OSC services from start are not
        // touched here.
        stopFtpServer();
    }

    private static void stopFtpServer() {
        LOG.debug("Stopping FTP server");
        // With no server running only an error is logged; after a stop, isStopped lets a later
        // start build a new server.
        if (ftpServer == null || ftpServer.isStopped()) {
            LOG.error("FTP server is not running");
            return;
        }
        try {
            ftpServer.stop();
        } catch (Exception ex) {
            LOG.error("Can't stop FTP server", ex);
        }
    }

}
