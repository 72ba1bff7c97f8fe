/*
 * Base class for an overlay protocol that keeps known peers in a Network and exchanges framed UDP
 * packets through an endpoint. Subclasses register handlers keyed by packet type. onPacket reads
 * the first byte of each packet and runs the matching handler on the configured executor, while
 * serializePacket builds outgoing frames with the same layout. setEndpoint and setExecutor must be
 * called before estimateLan, send or onPacket, since those methods dereference the endpoint or
 * executor without checks.
 */
package sk.dorvedor.slideshow.communication;

import java.net.Inet4Address;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.address.IPv4Address;
import sk.dorvedor.slideshow.communication.utils.Hex;

/**
 * A community is a decentralized overlay with a predefined functionality.
 */
public abstract class Community {
    private static final Logger LOG = LoggerFactory.getLogger(Community.class);
    public static final List<IPAddress> TRACKER_ADDRESSES = new ArrayList<>();
    /**
     * Keys are unsigned packet types 0–255. Registering the same id again replaces the earlier
     * handler.
     */
    private final Map<Integer, PacketListener> packetHandlers = new HashMap<>();
    protected final Network network = new Network();
    protected final byte[] serviceId;
    protected UdpEndpoint endpoint;
    private Executor executor;

    /**
     * LAN address, where other peers can contact you.
     * This implementation uses the simplest approach to get host's IP address.
     */
    protected IPAddress estimatedLanAddress;

    public Community(byte[] serviceId) {
        this.serviceId = serviceId;
        // Only tracker addresses present at construction are blacklisted. Addresses added to the
        // shared list later do not affect existing instances.
        for (IPAddress address : TRACKER_ADDRESSES) {
            network.addBlacklistAddress(address);
        }
    }

    /**
     * Runs the listener on the caller's thread. Any exception is logged with the packet type and
     * sender and is not rethrown.
     */
    public static void handlePacket(PacketListener listener, Packet packet, int packetType) {
        dispatchPacket(listener, packet, packetType);
    }

    private static void dispatchPacket(PacketListener listener, Packet packet, int packetType) {
        try {
            listener.onPacket(packet);
        } catch (Exception e) {
            LOG.warn("Can't handle packet (type={}) from {}", packetType, packet.getAddress(), e);
        }
    }

    protected void addPacketHandler(int packetId, PacketListener handler) {
        packetHandlers.put(packetId, handler);
    }

    /**
     * Called to estimate LAN address from network interface.
     */
    public void estimateLan() {
        try {
            var ifaces = NetworkInterface.getNetworkInterfaces();
            while (ifaces.hasMoreElements()) {
                var iface = ifaces.nextElement();
                // The first up, non-loopback interface that has a non-loopback IPv4 address wins,
                // paired with the endpoint's socket port. If none is found, estimatedLanAddress
                // stays unchanged.
                if (!iface.isLoopback() && iface.isUp()) {
                    boolean foundIpV4 = false;
                    var addresses = iface.getInterfaceAddresses();
                    for (InterfaceAddress address : addresses) {
                        if (address.getAddress() instanceof Inet4Address && !address.getAddress().isLoopbackAddress()) {
                            onEstimatedLanChanged(new IPv4Address(address.getAddress(), endpoint.getSocketPort()));
                            foundIpV4 = true;
                            break;
                        }
                    }
                    if (foundIpV4) {
                        break;
                    }
                }
            }
        } catch (SocketException e) {
            LOG.warn("Can't estimate LAN address", e);
        }
    }

    public Network getNetwork() {
        return network;
    }

    /**
     * Run once when IPv8 starts.
     */
    public abstract void sendIntroductionRequests();

    /**
     * Run periodically to find peers and refresh their info.
     */
    public abstract void sendDiscoveryBroadcasts();

    /**
     * Finds a known peer for the given packet and updates its last response time.
     *
     * @return a peer or null if no peer with the packet's mid is known
     */
    protected Peer getPeerAndUpdateLastResponse(Packet packet) {
        // The lookup uses the hex encoding of the packet's peer mid. A matching peer gets its last
        // response time set to now and is passed to addPeer again.
        var peer = network.getPeerByMid(Hex.encodeHexString(packet.getPeerMid()));
        if (peer == null) {
            return null;
        }
        peer.setLastResponse(System.currentTimeMillis());
        network.addPeer(peer);
        return peer;
    }

    protected void onEstimatedLanChanged(IPAddress lanAddress) {
        estimatedLanAddress = lanAddress;
        // The network's WAN estimation log is cleared every time a LAN address is set, even if the
        // address is unchanged.
        network.getWanEstimationLog().clear();
    }

    public void onPacket(Packet packet) {
        LOG.trace("Received packet ({} B) from {}", packet.getData().length, packet.getAddress());
        // Masking makes the type unsigned: a first byte of -10 becomes 246. An empty data array
        // throws here before any lookup.
        int packetType = packet.getData()[0] & 0xFF;
        var listener = packetHandlers.get(packetType);
        if (listener != null) {
            executor.execute(() -> dispatchPacket(listener, packet, packetType));
        } else {
            LOG.error("Received unknown packet type={}", packetType);
        }
    }

    protected void send(Peer peer, byte[] packet) {
        // The network is given a new Peer that carries only the target's mid and the current
        // request time, not the passed peer object itself.
        var unknownPeer = new Peer(peer.getMid());
        unknownPeer.setLastRequest(System.currentTimeMillis());
        network.addPeer(unknownPeer);
        endpoint.send(peer, packet);
    }

    protected byte[] serializePacket(int messageType, byte[] data) {
        // Example: type 3 with 10 data bytes gives a 31-byte array, with the type at index 0, the
        // own mid at 1–20 and the data at 21–30. Only the low 8 bits of messageType are kept, and
        // own mid must be at least 20 bytes long.
        byte[] result = new byte[1 + 20 + data.length];
        // Layout: message type, 20-byte mid of own peer, then the data
        result[0] = (byte) messageType;
        System.arraycopy(network.getMyPeer().getMid(), 0, result, 1, 20);
        System.arraycopy(data, 0, result, 21, data.length);
        return result;
    }

    public void setEndpoint(UdpEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public void setExecutor(Executor executor) {
        this.executor = executor;
    }
}
