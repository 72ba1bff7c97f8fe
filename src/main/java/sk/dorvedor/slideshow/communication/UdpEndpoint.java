/*
 * One UDP socket carries two protocols. Datagrams whose first byte has high nibble 0xA go to the
 * packet listener as IPv8 packets; all others go to the UDT endpoint, which shares the same
 * socket. start() hands the socket to the UDT endpoint and runs the receive loop on a daemon
 * thread, and close() ends that loop by closing the socket. Outgoing data of up to 1280 bytes goes
 * out as one datagram; anything larger goes through a UDT client connection.
 */
package sk.dorvedor.slideshow.communication;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.address.IPv4Address;
import sk.dorvedor.slideshow.communication.udt.UdtEndpoint;

import udt.UDTClient;

/**
 * UDP socket endpoint which processes all the incoming packets.
 *
 */
public class UdpEndpoint implements Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(UdpEndpoint.class);

    private final UdtEndpoint udtEndpoint;
    private final DatagramSocket socket;
    private PacketListener packetListener;

    public UdpEndpoint() throws SocketException {
        udtEndpoint = new UdtEndpoint();
        socket = new DatagramSocket();
    }

    /**
     * Processes the received packet.
     *
     * @param dp the packet
     */
    private void handleReceivedPacket(DatagramPacket dp) throws PacketDecodingException {
        // High nibble 0xA covers first bytes 0xA0–0xAF, which includes types 170–172 (0xAA–0xAC);
        // the listener must already be set, or this throws inside run's handler catch.
        if ((dp.getData()[0] & 0xf0) == 0xa0) {
            IPv4Address address = new IPv4Address(dp.getAddress(), dp.getPort());
            // Copied out because the receive loop reuses the same buffer for the next datagram.
            Packet packet = new Packet(address, Arrays.copyOfRange(dp.getData(),
                    dp.getOffset(), dp.getOffset() + dp.getLength()));
            packetListener.onPacket(packet);
        } else {
            udtEndpoint.onPacket(dp);
        }
    }

    /**
     * Sends the packet to given address.
     *
     * @param address destination address
     * @param data data to send
     * @throws IOException if an error occurs
     */
    private void sendInternal(IPAddress address, byte[] data) throws IOException {
        LOG.trace("Sending packet ({} B) to {}", data.length, address);
        DatagramPacket datagramPacket = new DatagramPacket(data, data.length,
                address.toSocketAddress());
        socket.send(datagramPacket);
    }

    public int getSocketPort() {
        return socket.getLocalPort();
    }

    public UdtEndpoint getUdtEndpoint() {
        return udtEndpoint;
    }

    @Override
    public void run() {
        // One 1350-byte buffer is reused for every datagram; longer datagrams are truncated to
        // 1350 bytes by the socket.
        DatagramPacket receivePacket = new DatagramPacket(new byte[1350], 1350);
        while (true) {
            try {
                // A receive failure ends the loop for good; after close() it is the normal way out
                // and is not logged.
                socket.receive(receivePacket);
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    LOG.error("Can't receive data", e);
                }
                socket.close();
                return;
            }
            // Handler errors are logged per packet, so one bad datagram does not stop the loop.
            try {
                handleReceivedPacket(receivePacket);
            } catch (Exception e) {
                LOG.error("Can't handle packet from {} ({} B)", receivePacket.getAddress(),
                        receivePacket.getLength(), e);
            }
        }
    }

    /**
     * Sends the IPv8 or UDT packet.
     *
     * @param peer destination peer
     * @param data packet content
     */
    public void send(Peer peer, byte[] data) {
        IPAddress address = peer.getAddress();
        if (address == null) {
            LOG.error("Can't send packet to empty address of peer {}", peer);
            return;
        }
        try {
            // Threshold of 1280 bytes: a 1500-byte payload takes the UDT path over a fresh
            // connection, closed by try-with-resources after flushing, while a 1280-byte payload
            // goes as a single datagram.
            if (data.length > 1280) {
                // Packet is too large for a single datagram, UDT is used
                try (UDTClient client = udtEndpoint.getClient(0)) {
                    client.connect(peer.getAddress().toInetAddress(), peer.getAddress().getPort(), peer);
                    client.send(data);
                    client.flush();
                }
            } else {
                send(address, data);
            }
        } catch (Exception e) {
            // Failures whose message contains "sendto" are logged as warnings without a stack
            // trace; all others are logged as errors with the trace.
            if (e instanceof IOException && e.getMessage().contains("sendto")) {
                LOG.warn("Can't send data to {}: {}", peer, e.toString());
            } else {
                LOG.error("Can't send data to {}", peer, e);
            }
        }
    }

    /**
     * Errors are logged, never thrown, so callers cannot tell whether the datagram left.
     */
    public void send(IPAddress address, byte[] data) {
        if (address == null) {
            LOG.error("Can't send packet to empty address", new IllegalArgumentException());
            return;
        }
        try {
            sendInternal(address, data);
        } catch (Exception e) {
            if (e instanceof IOException && e.getMessage().contains("sendto")) {
                LOG.warn("Can't send data to {}: {}", address, e.toString());
            } else {
                LOG.error("Can't send data to {}", address, e);
            }
        }
    }

    /**
     * Closes the socket, which also ends the receive thread.
     */
    public void close() {
        socket.close();
    }

    public void setExecutor(Executor executor) {
        udtEndpoint.setExecutor(executor);
    }

    /**
     * Sets listener for the received packets.
     *
     * @param packetListener listener implementation
     */
    public void setPacketListener(PacketListener packetListener) {
        this.packetListener = packetListener;
        udtEndpoint.setPacketListener(packetListener);
    }

    /**
     * Call after setPacketListener. The socket is given to the UDT endpoint before the receive
     * thread starts, and the daemon thread does not keep the JVM alive.
     */
    public void start() {
        LOG.info("Opened UDP socket on port {}", socket.getLocalPort());
        udtEndpoint.setSocket(socket);
        Thread thread = new Thread(this, "IPv8 socket thread");
        thread.setDaemon(true);
        thread.start();
    }
}
