/*
 * Builds and runs the IPv8 stack for one group code. start() first sets up trackers from the code.
 * It then loads or creates a persisted key, configures the UDT endpoint and derives the community
 * id from the key. Last, it creates IPv8 with a network-discovery strategy and a UPnP-check
 * strategy. Device lists come from the community's network peers plus an entry for the local
 * device. Incoming UDT sessions are handed to the HTTP server's tunnel handler. stop() tears
 * everything down and clears the fields, so isRunning() and the getters reflect a stopped state.
 */
package sk.dorvedor.slideshow.communication;

import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import lombok.AccessLevel;
import lombok.Getter;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.communication.address.IPv4Address;
import sk.dorvedor.slideshow.communication.key.LibNaClSK;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.strategy.Strategy;
import sk.dorvedor.slideshow.communication.udt.UdtEndpoint;
import sk.dorvedor.slideshow.communication.upnp.UPnP;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.http.HttpServer.TunnelHandler;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.CryptUtils;

import udt.UDTClient;
import udt.UDTSession;
import udt.UDTSocket;

class Ipv8CommunicationServer {

    private static final Logger LOG = LoggerFactory.getLogger(Ipv8CommunicationServer.class);

    @Getter
    private final String code;
    /**
     * Null until start() and reset to null by stop(); isRunning() tests only this field.
     */
    private IPv8 ipv8;
    private SlideshowCommunity community;
    private NetworkDiscoveryStrategy networkDiscoveryStrategy;
    @Getter(AccessLevel.PACKAGE)
    private int ipv8Port;
    @Getter(AccessLevel.PACKAGE)
    private boolean publicTrackerEnabled;
    private UdtEndpoint udtEndpoint;

    Ipv8CommunicationServer(String code) {
        this.code = code;
    }

    /**
     * The socket is closed in finally, even when the handler throws.
     */
    static void runTunnelHandler(TunnelHandler tunnelHandler, UDTSocket socket) {
        try {
            tunnelHandler.run();
        } finally {
            IOUtils.closeQuietly(socket);
        }
    }

    /**
     * The salt is the SHA-256 of the UTF-8 group code, so a different code gives a different salt
     * for the same key bytes. If there is no stored key, or decryption or parsing fails, a new key
     * is generated and stored over the old one, which changes this device's identity.
     */
    private PrivateKey loadPrivateKey() {
        final byte[] salt = DigestUtils.sha256(code.getBytes(StandardCharsets.UTF_8));

        final String encryptedKey = SystemSettings.getPrivateKey();
        if (encryptedKey != null) {
            try {
                return LibNaClSK.fromBin(
                        CryptUtils.decryptPasswordToBytes(encryptedKey), salt, IPv8.LAZY_SODIUM_INSTANCE);
            } catch (Exception e) {
                LOG.error("Can't load communication private key, regenerating", e);
            }
        }

        final PrivateKey privateKey = LibNaClSK.generate(IPv8.LAZY_SODIUM_INSTANCE, salt);
        SystemSettings.setPrivateKey(CryptUtils.encryptPassword(privateKey.keyToBin()));
        return privateKey;
    }

    /**
     * With all false, only the name and panels are filled in, as for the sync list. If the panel
     * data can't be parsed, the failure is logged and the panels stay unset.
     */
    private DeviceInfo mapToDeviceInfo(Peer peer, boolean all) {
        final DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceName(peer.getAdditionalInfo().get("nm"));

        if (peer.getAdditionalInfo().containsKey("pn")) {
            try {
                deviceInfo.setCurrentPanels(
                        PanelStateUtils.deserializeCurrentPanels(peer.getAdditionalInfo().get("pn")));
            } catch (Exception e) {
                LOG.warn("Can't deserialize current panels for {}", peer, e);
            }
        }

        if (all) {
            deviceInfo.setDeviceMid(peer.getMidAsString());
            // A peer counts as on the same LAN only when the address it was seen at equals its LAN
            // address.
            if (peer.getAddress().equals(peer.getLanAddress())) {
                deviceInfo.setIpAddress(peer.getAddress().formatIp() + " (local)");
                deviceInfo.setSameLan(true);
            } else {
                deviceInfo.setIpAddress(peer.getAddress().formatIp() + " (WAN)");
                deviceInfo.setSameLan(false);
            }

            // A peer that has never responded gets 0.
            deviceInfo.setLastContact(peer.getLastResponse() != null ? peer.getLastResponse() : 0);
            deviceInfo.setRoundTrip(peer.getAveragePing());

            deviceInfo.setDeviceId(peer.getAdditionalInfo().get("id"));
            deviceInfo.setAppVersion(peer.getAdditionalInfo().get("vr"));
            // A missing entry gives version code 0. A non-numeric one makes parseInt throw out of
            // this method.
            final String versionString = peer.getAdditionalInfo().get("vc");
            deviceInfo.setAppVersionCode(versionString != null ? Integer.parseInt(versionString) : 0);
            deviceInfo.setWebUrl(peer.getAdditionalInfo().get("ur"));
        }

        return deviceInfo;
    }

    /**
     * Describes this device from local settings. Its last contact is always the current time.
     */
    private DeviceInfo mapToDeviceInfoLocal(boolean all) {
        final DeviceInfo deviceInfo = new DeviceInfo();
        deviceInfo.setDeviceName(UserSettings.DEVICE_NAME.getString());
        deviceInfo.setCurrentPanels(PanelStateUtils.getLocalCurrentPanels());

        if (all) {
            deviceInfo.setDeviceMid(getDeviceMid());
            deviceInfo.setLastContact(System.currentTimeMillis());
            deviceInfo.setDeviceId(PlatformDependentFactory.getDeviceId());
            deviceInfo.setAppVersion(BuildInfo.VERSION);
            deviceInfo.setAppVersionCode(PlatformDependentFactory.getVersionCode());
            deviceInfo.setWebUrl("http://" + PlatformDependentFactory.getNetworkInfo().getIpAddress() + HttpServer.getActualHttpPort());
            deviceInfo.setSameLan(true);
        }

        return deviceInfo;
    }

    /**
     * The tracker list is static and is cleared on every call, so repeated starts don't add to it.
     * Trackers are added only when the setting is on and the code is not the default and has at
     * least 12 characters. For example, an 11-character code leaves publicTrackerEnabled false and
     * allows LAN only.
     */
    private void setupTrackers() throws UnknownHostException {
        Community.TRACKER_ADDRESSES.clear();
        publicTrackerEnabled = false;
        if (UserSettings.COMMUNICATION_TRACKER_ENABLED.getBoolean()) {
            if (code.equals("DEFAULT_GROUP_CODE")) {
                LOG.warn("Default group code is used, only communication through LAN is enabled");

            } else if (code.length() < 12) {
                LOG.warn("Group code has less than 12 characters, only communication through LAN is enabled");

            } else {
                Community.TRACKER_ADDRESSES.add(new IPv4Address("203.0.113.10", 6097));
                Community.TRACKER_ADDRESSES.add(new IPv4Address("203.0.113.11", 6097));
                publicTrackerEnabled = true;
            }
        }
    }

    SlideshowCommunity getCommunity() {
        return community;
    }

    int getDeviceCount() {
        return community.getNetwork().getNumPeers();
    }

    /**
     * The receiver is evaluated now, so calling this before start() throws a NullPointerException.
     * A consumer taken before stop() keeps pointing at the old strategy.
     */
    BiConsumer<String, Integer> getDeviceDiscoveredConsumer() {
        return networkDiscoveryStrategy::registerDevice;
    }

    String getDeviceMid() {
        return community.getNetwork().getMyPeer().getMidAsString();
    }

    /**
     * Lists every network peer with full details, plus the local device, sorted by DeviceInfo's
     * natural order.
     */
    List<DeviceInfo> getDevices() {
        final List<DeviceInfo> peers = new ArrayList<>();
        for (Peer peer : community.getNetwork().getPeers()) {
            peers.add(mapToDeviceInfo(peer, true));
        }

        peers.add(mapToDeviceInfoLocal(true));

        Collections.sort(peers);
        return peers;
    }

    /**
     * Lists only the peers whose address equals their LAN address, with name and panels only, plus
     * the local device.
     */
    List<DeviceInfo> getDevicesForSync() {
        final List<DeviceInfo> peers = new ArrayList<>();
        for (Peer peer : community.getNetwork().getPeers()) {
            if (peer.getAddress().equals(peer.getLanAddress())) {
                peers.add(mapToDeviceInfo(peer, false));
            }
        }

        peers.add(mapToDeviceInfoLocal(false));

        Collections.sort(peers);
        return peers;
    }

    /**
     * The first peer whose mid string matches gets a client connected to its current address. The
     * method returns null when no peer matches.
     */
    UDTClient getUdtClient(String targetMid) throws IOException, InterruptedException {
        for (Peer peer : community.network.getPeers()) {
            final String midAsString = peer.getMidAsString();
            if (midAsString.equals(targetMid)) {
                final UDTClient udtClient = udtEndpoint.getClient(10);
                udtClient.connect(peer.getAddress().toInetAddress(), peer.getAddress().getPort(), peer);
                return udtClient;
            }
        }
        return null;
    }

    public boolean isRunning() {
        return ipv8 != null;
    }

    /**
     * Each accepted session gets its own thread, so the long-running tunnel doesn't block the UDT
     * side. Any other method id is logged and its socket is closed.
     */
    void processUdtRequests(UDTSession session) {
        if (session.getMethodId() == 10) {
            final UDTSocket udtSocket = session.getSocket();
            final TunnelHandler tunnelHandler = HttpServer.getHttpInstance().getTunnelHandler(
                    udtSocket.getInputStream(),
                    udtSocket.getOutputStream(),
                    udtSocket.getSession().getDestination().getAddress()
            );
            LOG.trace("Starting new HTTP handler for socket {}", udtSocket);
            new Thread(() -> runTunnelHandler(
                    tunnelHandler,
                    udtSocket),
                    "UDT-HttpServer thread"
            ).start();
        } else {
            LOG.warn("Unknown UDT methodId={} from {}", session.getMethodId(), session.getPeer());
            IOUtils.closeQuietly(session.getSocket());
        }
    }

    /**
     * The UDT key and session consumer are set before ipv8.start(), so sessions accepted from then
     * on already have a handler. The port is kept for stop() to close its UPnP mapping.
     */
    void start() throws SocketException, UnknownHostException {
        setupTrackers();

        final UdpEndpoint udpEndpoint = new UdpEndpoint();
        udtEndpoint = udpEndpoint.getUdtEndpoint();

        final PrivateKey privateKey = loadPrivateKey();
        final Peer peer = new Peer(privateKey.getPublicKey());

        udtEndpoint.setPrivateKey(privateKey);
        udtEndpoint.setServerSessionConsumer(this::processUdtRequests);

        // The community id follows the key, so a regenerated key also changes the id.
        final byte[] communityId = DigestUtils.sha256(privateKey.verifyKeyToBin());
        community = new SlideshowCommunity(communityId, privateKey);
        networkDiscoveryStrategy = new NetworkDiscoveryStrategy(community);
        ipv8 = new IPv8(peer, udpEndpoint, community,
                networkDiscoveryStrategy,
                new UPnPCheckStrategy(community));
        ipv8.start();
        ipv8Port = udpEndpoint.getSocketPort();
    }

    /**
     * Does nothing when not running. After it runs, isRunning() returns false and getCommunity()
     * returns null.
     */
    void stop() {
        if (ipv8 != null) {
            LOG.info("Stopping ipv8 communication server");
            udtEndpoint.close();
            UPnP.closePortUDP(ipv8Port);
            ipv8.stop();
            ipv8 = null;
            community = null;
            networkDiscoveryStrategy = null;
        }
    }

    /**
     * Runs the community's UPnP check as one step of each strategy round. The cast holds for the
     * SlideshowCommunity that start() creates.
     */
    private static class UPnPCheckStrategy extends Strategy<DiscoveryCommunity> {

        public UPnPCheckStrategy(DiscoveryCommunity community) {
            super(community);
        }

        @Override
        public void takeStep() {
            ((SlideshowCommunity) community).checkUPnP();
        }
    }
}
