package sk.dorvedor.slideshow.communication.udt;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.Community;
import sk.dorvedor.slideshow.communication.Network;
import sk.dorvedor.slideshow.communication.Packet;
import sk.dorvedor.slideshow.communication.PacketListener;
import sk.dorvedor.slideshow.communication.Peer;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.utils.Hex;

import udt.UDTClient;
import udt.UDTSession;

/**
 * Stream sessions between peers, on the port number of the IPv8 UDP endpoint. A client greets the
 * server with the method id, its mid and a signature (group key) over both and the server's mid;
 * the server accepts only known peers with a valid signature. Method 0 carries one IPv8 packet too
 * large for a datagram; other methods go to the server session consumer.
 */
public class UdtEndpoint {

    private static final Logger LOG = LoggerFactory.getLogger(UdtEndpoint.class);
    /**
     * Mids are 20 bytes and Ed25519 signatures 64, so a greeting is 1 + 20 + 64 = 85 bytes.
     */
    private static final int MID_LENGTH = 20;
    private static final int SIGNATURE_LENGTH = 64;
    private static final int READ_TIMEOUT_MS = 30000;

    private Network network;
    private PrivateKey privateKey;
    private PacketListener packetListener;
    private Executor executor;
    private SessionConsumer serverSessionConsumer;
    private ServerSocket serverSocket;

    /**
     * Receives the accepted sessions whose method isn't 0.
     */
    public interface SessionConsumer {
        void onSession(UDTSession session);
    }

    /**
     * @param methodId what the server should do with the session (0 = one IPv8 packet)
     * @return a client that isn't connected yet
     */
    public UDTClient getClient(final int methodId) {
        // The greeting is built per target, because the signature covers the server's mid.
        return new UDTClient(peer -> greeting(methodId, peer));
    }

    private byte[] greeting(final int methodId, final Peer target) {
        final byte[] myMid = network.getMyPeer().getMid();
        // Layout: method id (1 B), client mid (20 B), signature (64 B).
        final byte[] greeting = new byte[1 + MID_LENGTH + SIGNATURE_LENGTH];
        // Only the low 8 bits are sent; the server reads the value back unsigned, 0 to 255.
        greeting[0] = (byte) methodId;
        System.arraycopy(myMid, 0, greeting, 1, MID_LENGTH);
        // The signature includes the target's mid, so another peer rejects a greeting made for
        // this target.
        final byte[] signature = privateKey.sign(signedPart(greeting, target.getMid()));
        System.arraycopy(signature, 0, greeting, 1 + MID_LENGTH, SIGNATURE_LENGTH);
        return greeting;
    }

    private static byte[] signedPart(final byte[] greeting, final byte[] serverMid) {
        // Keeps the method id and client mid (the first 21 bytes) and appends the server mid: 41
        // bytes are signed. On the server side this overwrites the signature bytes that copyOf
        // keeps.
        final byte[] signed = Arrays.copyOf(greeting, 1 + MID_LENGTH + MID_LENGTH);
        System.arraycopy(serverMid, 0, signed, 1 + MID_LENGTH, MID_LENGTH);
        return signed;
    }

    /**
     * Datagrams that aren't IPv8 messages; sessions use TCP here, so they are dropped.
     */
    public void onPacket(final DatagramPacket dp) {
        LOG.trace("Dropping unknown datagram ({} B) from {}", dp.getLength(), dp.getAddress());
    }

    /**
     * Starts accepting sessions on the port number of the given UDP socket.
     */
    public void setSocket(final DatagramSocket socket) {
        try {
            // A TCP server can share the port number with the UDP socket, because the two
            // protocols have separate port spaces.
            serverSocket = new ServerSocket(socket.getLocalPort());
        } catch (IOException e) {
            LOG.error("Can't listen for sessions on port {}", socket.getLocalPort(), e);
            return;
        }
        final Thread thread = new Thread(this::acceptSessions, "UDT server thread");
        // Daemon, so the accept loop doesn't keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptSessions() {
        final ServerSocket server = serverSocket;
        // close() ends this loop: accept throws once the socket closes, and the isClosed check
        // keeps that from being logged.
        while (!server.isClosed()) {
            try {
                final Socket socket = server.accept();
                // One thread per session, so a slow greeting doesn't hold up accepting.
                new Thread(() -> serve(socket), "UDT session thread").start();
            } catch (IOException e) {
                if (!server.isClosed()) {
                    LOG.warn("Can't accept session", e);
                }
            }
        }
    }

    private void serve(final Socket socket) {
        try {
            // Bounds each blocking read. A client that stays silent for 30 s is dropped with a
            // SocketTimeoutException.
            socket.setSoTimeout(READ_TIMEOUT_MS);
            final byte[] greeting = new byte[1 + MID_LENGTH + SIGNATURE_LENGTH];
            new DataInputStream(socket.getInputStream()).readFully(greeting);
            // Only peers already known to the network are accepted; they are looked up by
            // hex-encoded mid.
            final Peer peer = network.getPeerByMid(Hex.encodeHexString(Arrays.copyOfRange(greeting, 1, 1 + MID_LENGTH)));
            // The signed part is rebuilt with this device's own mid, so a greeting made for
            // another server fails verification.
            if (peer == null || !privateKey.verify(Arrays.copyOfRange(greeting, 1 + MID_LENGTH, greeting.length),
                    signedPart(greeting, network.getMyPeer().getMid()))) {
                LOG.warn("Refused session from unknown or unverified peer at {}", socket.getRemoteSocketAddress());
                socket.close();
                return;
            }
            // One byte acknowledges acceptance before any payload is read.
            socket.getOutputStream().write(1);
            final UDTSession session = new UDTSession(socket, greeting[0] & 0xFF, peer);
            if (session.getMethodId() == 0) {
                // Reads until the client closes its side; the whole stream is one IPv8 packet. The
                // 30 s timeout still applies between reads.
                final byte[] data = IOUtils.toByteArray(session.getSocket().getInputStream());
                socket.close();
                if (data.length > 0) {
                    final Packet packet = new Packet(peer.getAddress(), data);
                    // The first byte is the packet type. Handling runs on the executor, not on
                    // this session thread.
                    executor.execute(() -> Community.handlePacket(packetListener, packet, data[0] & 0xFF));
                }
            } else {
                // Other sessions may idle, so the timeout is lifted. The consumer now holds the
                // open socket; this method doesn't close it.
                socket.setSoTimeout(0);
                serverSessionConsumer.onSession(session);
            }
        } catch (IOException e) {
            LOG.warn("Session from {} failed: {}", socket.getRemoteSocketAddress(), e.toString());
            // Any I/O failure, including a read timeout, closes the socket.
            IOUtils.closeQuietly(socket);
        }
    }

    public void close() {
        // Closing the server socket ends acceptSessions; sessions that are already open stay open.
        IOUtils.closeQuietly(serverSocket);
    }

    public void setNetwork(final Network network) {
        this.network = network;
    }

    public void setPrivateKey(final PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public void setPacketListener(final PacketListener packetListener) {
        this.packetListener = packetListener;
    }

    public void setExecutor(final Executor executor) {
        this.executor = executor;
    }

    public void setServerSessionConsumer(final SessionConsumer serverSessionConsumer) {
        this.serverSessionConsumer = serverSessionConsumer;
    }
}
