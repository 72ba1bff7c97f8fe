package sk.dorvedor.slideshow.communication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.PlatformDependentFactory;

/**
 * LAN multicast of the group: announces this device (its IPv8 port) so peers can introduce
 * themselves, and carries the synchronised playback messages. A datagram is
 * "group tag;sender mid;message", where the group tag is a hash of the code and the message is
 * "IN;ipv8 port;1 if a reply is wanted", "SP;target;sync code;position or -;length" (prepare next)
 * or "SN;target;sync code;position or -" (run next); target is "__ALL__" or a device mid.
 * Playback messages also reach the local item threads directly.
 */
public class MulticastCommunicationServer {

    private static final Logger LOG = LoggerFactory.getLogger(MulticastCommunicationServer.class);
    private static final String GROUP_ADDRESS = "239.255.60.96";
    private static final int PORT = 6096;

    private final InetAddress group;
    private final String groupTag;
    private final String deviceMid;
    /**
     * Playback messages are handled in arrival order on one thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(CommunicationService::newThread);
    private MulticastSocket socket;
    private volatile boolean running;
    private volatile long lastIntroMessageReceived;
    private volatile BiConsumer<String, Integer> deviceDiscoveredConsumer;
    private volatile int ipv8port;

    public MulticastCommunicationServer(final String code, final String deviceMid) throws UnknownHostException {
        this.group = InetAddress.getByName(GROUP_ADDRESS);
        // The tag is the first 16 hex characters of SHA-256("multicast:" + code). Groups with
        // other codes on the same LAN ignore each other, and the code itself never goes on the
        // wire.
        this.groupTag = DigestUtils.sha256Hex("multicast:" + code).substring(0, 16);
        this.deviceMid = deviceMid;
    }

    public void start() {
        try {
            socket = new MulticastSocket(PORT);
            try {
                socket.joinGroup(group);
            } catch (SocketException e) {
                joinGroupOnInterfaces();
            }
        } catch (IOException e) {
            LOG.error("Can't open multicast socket", e);
            // The socket is closed so the port is not held. running stays false, so send() throws.
            if (socket != null) {
                socket.close();
            }
            return;
        }
        running = true;
        final Thread thread = new Thread(this::receive, "Multicast receive thread");
        // Daemon thread, so it does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Joining without an interface needs a route to the group ("No such device" otherwise), which
     * a LAN without a gateway or Android's per-network routing may lack. The group is then joined
     * on every IPv4 interface that is up and supports multicast, and sent to through the first.
     */
    private void joinGroupOnInterfaces() throws IOException {
        NetworkInterface first = null;
        for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (iface.isUp() && iface.supportsMulticast()
                    && Collections.list(iface.getInetAddresses()).stream().anyMatch(a -> a instanceof Inet4Address)) {
                try {
                    socket.joinGroup(new InetSocketAddress(group, PORT), iface);
                    // The first interface that joined successfully is the one later used for
                    // sending.
                    first = first != null ? first : iface;
                } catch (IOException e) {
                    LOG.debug("Can't join multicast group on {}: {}", iface.getName(), e.toString());
                }
            }
        }
        if (first == null) {
            throw new SocketException("No network interface for multicast");
        }
        socket.setNetworkInterface(first);
    }

    public void stop() {
        // running is cleared before closing, so the receive error caused by the close is not
        // logged.
        running = false;
        if (socket != null) {
            socket.close();
        }
        // shutdown() still runs playback messages that are already queued.
        executor.shutdown();
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * @return time in ms when another device's intro was last received, 0 if never
     */
    public long getLastIntroMessageReceived() {
        return lastIntroMessageReceived;
    }

    /**
     * Announces this device.
     *
     * @param replyWanted if true, the devices that receive it announce themselves too
     */
    public void sendIntroMessage(final boolean replyWanted) throws IOException {
        send("IN;" + ipv8port + ";" + (replyWanted ? 1 : 0));
    }

    /**
     * Sends a playback message ("SP;..." or "SN;...") to the group and to this device.
     */
    public void sendData(final byte[] data) throws IOException {
        final String message = new String(data, StandardCharsets.UTF_8);
        send(message);
        // receive() skips own datagrams, so this device handles its own message here, in order
        // with received ones.
        executor.execute(() -> handle(message.split(";")));
    }

    public void setDeviceDiscoveredConsumer(final BiConsumer<String, Integer> deviceDiscoveredConsumer) {
        this.deviceDiscoveredConsumer = deviceDiscoveredConsumer;
    }

    public void setIpv8port(final int ipv8port) {
        this.ipv8port = ipv8port;
    }

    private void send(final String message) throws IOException {
        if (!running) {
            throw new IOException("Multicast server isn't running");
        }
        // Example datagram: "<tag>;<mid>;IN;7759;1".
        final byte[] data = (groupTag + ";" + deviceMid + ";" + message).getBytes(StandardCharsets.UTF_8);
        socket.send(new DatagramPacket(data, data.length, group, PORT));
    }

    private void receive() {
        final DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
        while (running) {
            try {
                socket.receive(packet);
            } catch (IOException e) {
                if (running) {
                    LOG.error("Can't receive multicast data", e);
                    running = false;
                }
                return;
            }
            // The text is copied out of the reused buffer before the next receive, so queued
            // messages are not overwritten.
            final String[] parts = new String(packet.getData(), packet.getOffset(), packet.getLength(),
                    StandardCharsets.UTF_8).split(";");
            // Other groups and own messages are skipped
            if (parts.length < 3 || !groupTag.equals(parts[0]) || deviceMid.equals(parts[1])) {
                continue;
            }
            LOG.trace("Received multicast message {} from {}", parts[2], packet.getAddress());
            // An intro must have exactly five parts: tag, mid, IN, port and reply flag. Anything
            // else goes to handle().
            if ("IN".equals(parts[2]) && parts.length == 5) {
                onIntroMessage(packet.getAddress().getHostAddress(), parts);
            } else {
                final String[] message = new String[parts.length - 2];
                System.arraycopy(parts, 2, message, 0, message.length);
                executor.execute(() -> handle(message));
            }
        }
    }

    private void onIntroMessage(final String ip, final String[] parts) {
        // The time is recorded even when the rest of the intro fails to parse.
        lastIntroMessageReceived = System.currentTimeMillis();
        try {
            final int port = Integer.parseInt(parts[3]);
            final BiConsumer<String, Integer> consumer = deviceDiscoveredConsumer;
            // Port 0 means the sender had no IPv8 port set yet, since ipv8port starts at 0.
            if (consumer != null && port > 0) {
                consumer.accept(ip, port);
            }
            if ("1".equals(parts[4])) {
                // The reply asks for no reply, so two devices do not answer each other endlessly.
                sendIntroMessage(false);
            }
        } catch (Exception e) {
            LOG.warn("Can't process intro message from {}", ip, e);
        }
    }

    /**
     * Handles a playback message split at ';' (type, target, sync code, position, length).
     */
    private void handle(final String[] message) {
        try {
            // && binds tighter than ||. A message is skipped when it is too short or targets
            // neither "__ALL__" nor this mid.
            if (message.length < 4 || !"__ALL__".equals(message[1]) && !deviceMid.equals(message[1])) {
                return;
            }
            // "-" stands for no position.
            final Integer position = "-".equals(message[3]) ? null : Integer.valueOf(message[3]);
            if ("SP".equals(message[0])) {
                if (position != null) {
                    new DispatchTask(message[2], position, 0).run();
                } else if (message.length > 4) {
                    PlatformDependentFactory.getMainItemThread().confirmPrepare(message[2], Integer.parseInt(message[4]));
                }
            } else if ("SN".equals(message[0])) {
                new DispatchTask(position, message[2]).run();
            }
        } catch (Exception e) {
            // A bad message, such as a non-numeric position, is only logged, and the executor
            // thread keeps running.
            LOG.warn("Can't handle multicast message {}", String.join(";", message), e);
        }
    }
}
