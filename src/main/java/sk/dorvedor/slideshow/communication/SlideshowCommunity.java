/*
 * Extends the discovery community with encrypted API command exchange and UPnP port mapping. The
 * constructor registers three packet types: 170 is a command with no reply, 171 is a command that
 * expects a reply, and 172 is a reply. Requests are decoded with this node's private key and run
 * through the platform API service. For 171, a response encrypted to the sender's public key is
 * sent back as type 172. Replies are matched to waiting callers by correlation id through
 * AsyncCommandHelper. UPnP is set up when the LAN address changes, and checkUPnP rechecks it on an
 * interval; a successful mapping overrides the WAN estimate.
 */
package sk.dorvedor.slideshow.communication;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.address.IPv4Address;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.message.ApiRequestMessage;
import sk.dorvedor.slideshow.communication.message.ApiResponseMessage;
import sk.dorvedor.slideshow.communication.upnp.UPnP;
import sk.dorvedor.slideshow.communication.utils.Hex;
import sk.dorvedor.slideshow.exception.ApiException;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * IPv8 communication community.
 *
 */
public class SlideshowCommunity extends DiscoveryCommunity {

    private static final Logger LOG = LoggerFactory.getLogger(SlideshowCommunity.class);
    /**
     * Source of correlation ids for calls that await a reply; incrementAndGet starts at 1, leaving
     * id 0 to the fire-and-forget messages built by sendApi.
     */
    private static final AtomicLong MESSAGE_ID_GENERATOR = new AtomicLong();

    /**
     * Whole seconds from the monotonic nanoTime clock, set at construction, so without a LAN
     * change the first checkUPnP attempt comes only after 600 s.
     */
    private long lastUPnPcheck = System.nanoTime() / 1_000_000_000L;
    private boolean upnpActive;
    private final PrivateKey privateKey;
    private String upnpRouterIp;

    public SlideshowCommunity(byte[] serviceId, PrivateKey privateKey) {
        super(serviceId);
        // Both request types share one handler, which tells them apart by the first data byte.
        addPacketHandler(170, this::processApiRequest);
        addPacketHandler(171, this::processApiRequest);
        addPacketHandler(172, this::processApiResponse);
        this.privateKey = privateKey;
        LOG.info("Prepared communication community with serviceId={}", Hex.encodeHexString(serviceId));
    }

    private void processApiRequest(Packet packet) {
        try {
            // Returns null for a sender not in the peer list; such packets are logged and dropped
            // before any decoding.
            Peer peer = getPeerAndUpdateLastResponse(packet);
            if (peer == null) {
                LOG.warn("Received message from unknown peer: {}, address: {}",
                        Hex.encodeHexString(packet.getPeerMid()), packet.getAddress());
                return;
            }
            // The message body starts at byte offset 21 of the packet data and is decoded with
            // this node's private key.
            ApiRequestMessage receivedMessage = ApiRequestMessage.deserialize(
                    packet.getData(), 21, privateKey);
            LOG.trace("Received command {} from {}", receivedMessage.getOperation(), packet.getAddress());
            // Type 170 runs the command without replying; type 171 takes the else branch and
            // always answers with a type 172 packet, even when processing failed.
            if (packet.getData()[0] == (byte) (170)) {
                // Async command
                processCommand(receivedMessage);
            } else {
                ApiResponseMessage resultMessage = processCommandWithResponse(receivedMessage);

                // The reply is encrypted to the requesting peer's public key and carries the
                // request's correlation id, so the sender can match it.
                byte[] sendData = serializePacket(172, resultMessage.serialize(peer.getPublicKey()));
                send(peer, sendData);
            }
        } catch (PacketDecodingException e) {
            LOG.warn("Can't decode command message from {}", packet.getAddress(), e);
        }
    }

    private void processApiResponse(Packet packet) {
        try {
            Peer peer = getPeerAndUpdateLastResponse(packet);
            if (peer == null) {
                LOG.warn("Received message from unknown peer: {}, address: {}",
                        Hex.encodeHexString(packet.getPeerMid()), packet.getAddress());
                return;
            }
            ApiResponseMessage receivedMessage = ApiResponseMessage.deserialize(packet.getData(), 21, privateKey);
            LOG.trace("Received response {} from {}", receivedMessage.getCorrelationId(), packet.getAddress());
            // Publishes the message under its correlation id, the same key sendApiWithResponse
            // waits on.
            AsyncCommandHelper.publishResponse(receivedMessage.getCorrelationId(), receivedMessage);
        } catch (Exception e) {
            LOG.warn("Can't decode response message from {}", packet.getAddress(), e);
        }
    }

    /**
     * Runs the operation and discards its result; both callers ignore the boolean, which is false
     * only on ApiException, while other exceptions propagate.
     */
    private boolean processCommand(ApiRequestMessage receivedMessage) {
        try {
            PlatformDependentFactory.getApiService().process(
                    receivedMessage.getOperation(), receivedMessage.getParams(), true);
            return true;
        } catch (ApiException e) {
            LOG.warn("Can't process command message", e);
            return false;
        }
    }

    /**
     * Wraps the service result in a response with the request's correlation id: success with the
     * JSON text, or null if the service returned null; on ApiException, failure with no body.
     */
    private ApiResponseMessage processCommandWithResponse(ApiRequestMessage receivedMessage) {
        try {
            JSONObject result = PlatformDependentFactory.getApiService().process(
                    receivedMessage.getOperation(), receivedMessage.getParams(), true);
            return new ApiResponseMessage(receivedMessage.getCorrelationId(),
                    true, result != null ? result.toString() : null);
        } catch (ApiException e) {
            LOG.warn("Can't process command message", e);
            return new ApiResponseMessage(receivedMessage.getCorrelationId(), false, null);
        }
    }

    /**
     * Acts only when the tracker setting is on and a LAN address is known; otherwise lastUPnPcheck
     * stays old, so checkUPnP calls this again on every later call.
     */
    private void setUPnP() {
        if (UserSettings.COMMUNICATION_TRACKER_ENABLED.getBoolean() && estimatedLanAddress != null) {
            // The external mapping uses the same UDP port as the local address, and the external
            // IP plus that port becomes the WAN address override.
            boolean upnpOpened = UPnP.openPortUDP(estimatedLanAddress.getPort());
            upnpRouterIp = UPnP.getDefaultGatewayIP();
            String externalIp = UPnP.getExternalIP();
            // Both an opened port and a known external IP are required; if either is missing, the
            // override is cleared and the gateway search state reset.
            if (upnpOpened && externalIp != null) {
                try {
                    IPAddress mappedAddress = new IPv4Address(externalIp, estimatedLanAddress.getPort());
                    LOG.debug("UPnP gateway {} opened address {}", upnpRouterIp, mappedAddress);
                    network.getWanEstimationLog().setOverrideWanAddress(mappedAddress);
                    upnpActive = true;
                } catch (Exception e) {
                    LOG.error("Can't set UPnP", e);
                }
            } else {
                LOG.trace("UPnP was not set up (externalIp={}, upnpOpened={})", externalIp, upnpOpened);
                network.getWanEstimationLog().setOverrideWanAddress(null);
                UPnP.resetGatewaySearch();
                upnpActive = false;
                upnpRouterIp = null;
            }
            // Recorded after every attempt, success or not, which restarts checkUPnP's interval.
            lastUPnPcheck = System.nanoTime() / 1_000_000_000L;
        }
    }

    /**
     * Static entry points let code outside this instance feed packets into the private handlers.
     */
    public static void handleMessagePacket(SlideshowCommunity community, Packet packet) {
        community.processApiRequest(packet);
    }

    public static void handleResponsePacket(SlideshowCommunity community, Packet packet) {
        community.processApiResponse(packet);
    }

    /**
     * Reruns setUPnP after 2700 s while a mapping is active, or after 600 s while not. For
     * example, a failed attempt at t=1000 s allows the next one only once t exceeds 1600 s.
     */
    public void checkUPnP() {
        long timeNow = System.nanoTime() / 1_000_000_000L;
        if ((upnpActive && (timeNow - lastUPnPcheck > 2700))
                || (!upnpActive && (timeNow - lastUPnPcheck > 600))
        ) {
            setUPnP();
        }
    }

    @Override
    public Map<String, String> getAdditionalInfo() {
        Map<String, String> info = new HashMap<>();
        info.put("nm", UserSettings.DEVICE_NAME.getString());
        info.put("id", PlatformDependentFactory.getDeviceId());
        info.put("vr", BuildInfo.VERSION);
        info.put("vc", Integer.toString(PlatformDependentFactory.getVersionCode()));
        info.put("ur", "http://" + PlatformDependentFactory.getNetworkInfo().getIpAddress()
                + HttpServer.getActualHttpPort());
        try {
            info.put("pn", PanelStateUtils.serializeCurrentPanels());
        } catch (Exception e) {
            LOG.warn("Can't serialize current panels", e);
        }
        return info;
    }

    public String getExternalIp() {
        // Returns "unknown" rather than null when the estimation log has no WAN address.
        IPAddress wanEstimate = network.getWanEstimationLog().estimateWan();
        if (wanEstimate != null) {
            return wanEstimate.formatIp();
        }
        return "unknown";
    }

    @Override
    protected PrivateKey getPrivateKey() {
        return privateKey;
    }

    public String getUpnpRouterIp() {
        return upnpRouterIp;
    }

    public boolean isUpnpActive() {
        return upnpActive;
    }

    @Override
    public void onEstimatedLanChanged(IPAddress address) {
        // Repeat notifications for the same address are ignored. On a real change, super is called
        // first, and setUPnP then reads estimatedLanAddress for the port to map.
        if (!address.equals(estimatedLanAddress)) {
            super.onEstimatedLanChanged(address);
            UPnP.resetGatewaySearch();
            setUPnP();
        }
    }

    /**
     * Sends an API packet.
     *
     * @param receiverMids list of receiver MIDs
     * @param operation name of the API operation
     * @param params params of the API operation
     * @return always true
     */
    public boolean sendApi(List<String> receiverMids, String operation, Map<String,String> params) {
        // Correlation id 0, because no reply is awaited for these messages.
        ApiRequestMessage message = new ApiRequestMessage(0, operation, params);
        // If this node is itself a target, the command runs locally and synchronously before any
        // packets go out.
        if (receiverMids.contains(network.getMyPeer().getMidAsString())) {
            processCommand(message);
        }
        // Each known peer whose MID is listed gets its own copy encrypted to its public key; a
        // failed send is logged and the loop continues, so the result is true regardless.
        Iterator<Peer> peerIter = network.getPeers().iterator();
        while (peerIter.hasNext()) {
            Peer receiver = peerIter.next();
            if (receiverMids.contains(receiver.getMidAsString())) {
                try {
                    byte[] data = serializePacket(170, message.serialize(receiver.getPublicKey()));
                    LOG.trace("Sending data {} to {}", message, receiver.getAddress());
                    send(receiver, data);
                } catch (Exception e) {
                    LOG.error("Can't send data {} to {}", message, receiver);
                }
            }
        }
        return true;
    }

    /**
     * Sends an API packet and waits to response.
     *
     * @param receiverMid target device MID
     * @param action name of the API operation
     * @param params params of the API operation
     * @return response of the target device, or null if there is none
     */
    public String sendApiWithResponse(String receiverMid, String action, Map<String, String> params) {
        // A fresh correlation id, so the reply published by processApiResponse can be matched to
        // this call.
        ApiRequestMessage message = new ApiRequestMessage(MESSAGE_ID_GENERATOR.incrementAndGet(), action,
                params);
        // A call addressed to this node short-circuits to local processing with no network round
        // trip.
        if (receiverMid.equals(network.getMyPeer().getMidAsString())) {
            return processCommandWithResponse(message).getResponse();
        }
        Iterator<Peer> peerIter = network.getPeers().iterator();
        while (peerIter.hasNext()) {
            Peer receiver = peerIter.next();
            // Only the first peer with a matching MID is contacted, because the method returns
            // after waiting on it.
            if (receiver.getMidAsString().equals(receiverMid)) {
                try {
                    byte[] data = serializePacket(171, message.serialize(receiver.getPublicKey()));
                    LOG.info("Sending data {} to {}", message, receiver.getAddress());
                    send(receiver, data);
                } catch (Exception e) {
                    LOG.error("Can't send data {} to {}", message, receiver);
                    return null;
                }
            } else {
                continue;
            }

            // Wait for response
            ApiResponseMessage response = (ApiResponseMessage) AsyncCommandHelper.awaitResponse(
                    message.getCorrelationId(), 20000);
            return response != null ? response.getResponse() : null;
        }
        // Also null when no known peer has the requested MID.
        return null;
    }
}
