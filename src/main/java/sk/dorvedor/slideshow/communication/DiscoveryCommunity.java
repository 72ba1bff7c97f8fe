/*
 * Runs peer discovery for a community by registering handlers for introduction, ping, pong,
 * puncture-request and tracker-response messages and by sending the matching requests. A tracker
 * request goes to one randomly chosen tracker, and its response supplies candidate mids and
 * addresses that receive introduction requests when unknown or inactive. An incoming introduction
 * is accepted only when its service id matches and the sender's mid matches the mid derived from
 * the payload's public key, and a request is also answered with a response. Pings store their send
 * time under an identifier that the matching pong removes to record a round-trip time. Subclasses
 * supply the additional info and the private key used to serialize and read payloads.
 */
package sk.dorvedor.slideshow.communication;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;
import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.key.LibNaClPK;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.payload.IntroductionPayload;
import sk.dorvedor.slideshow.communication.payload.IntroductionRequestPayload;
import sk.dorvedor.slideshow.communication.payload.IntroductionResponsePayload;
import sk.dorvedor.slideshow.communication.payload.PingPayload;
import sk.dorvedor.slideshow.communication.payload.PongPayload;
import sk.dorvedor.slideshow.communication.payload.PuncturePayload;
import sk.dorvedor.slideshow.communication.payload.PunctureRequestPayload;
import sk.dorvedor.slideshow.communication.payload.TrackerRequestPayload;
import sk.dorvedor.slideshow.communication.payload.TrackerResponsePayload;
import sk.dorvedor.slideshow.communication.strategy.PingStrategy;
import sk.dorvedor.slideshow.communication.utils.Hex;

/**
 * Base for communities using the discovery strategy
 */
@Slf4j
public abstract class DiscoveryCommunity extends Community {

    /**
     * Static, so one generator is shared by every community; it only picks which tracker gets a
     * request.
     */
    public static final Random RANDOM = new Random();

    /**
     * Maps a ping identifier to its send time in milliseconds; sendPing adds the entry and
     * onPongPacket removes it.
     */
    private final Map<Integer, Long> pingRequestCache = new HashMap<>();
    /**
     * incrementAndGet makes the first ping identifier 1, and each later ping takes the next value.
     */
    private final AtomicInteger pingCounter = new AtomicInteger();

    public DiscoveryCommunity(byte[] serviceId) {
        super(serviceId);

        // Message type numbers; 164 is only sent, to trackers, so it has no handler here.
        addPacketHandler(160, this::onIntroductionRequestPacket);
        addPacketHandler(161, this::onIntroductionResponsePacket);
        addPacketHandler(162, this::onPingPacket);
        addPacketHandler(163, this::onPongPacket);
        addPacketHandler(165, this::onPunctureRequestPacket);
        addPacketHandler(166, this::onTrackerResponsePacket);
        // Type 167 is what onPunctureRequestPacket sends, so such packets are accepted here and do
        // nothing.
        addPacketHandler(167, packet -> {
            // Puncture packets are ignored
        });
    }

    private void onIntroductionRequestPacket(Packet packet) throws PacketDecodingException {
        // Every handler here reads its payload from offset 21 of the packet data.
        final IntroductionPayload payload = IntroductionRequestPayload.deserialize(packet.getData(), 21, getPrivateKey());

        // Introductions for another service are logged and dropped before any peer is created.
        if (!Arrays.equals(payload.getServiceId(), this.serviceId)) {
            log.warn("Received IntroductionRequestPayload with unknown serviceId: {}", Hex.encodeHexString(payload.getServiceId()));
            return;
        }

        // The peer is built from the public key inside the payload, its address comes from the
        // packet's source, and its last response time is set to now.
        final Peer peer = new Peer(LibNaClPK.fromBin(payload.getPublicKey(), IPv8.LAZY_SODIUM_INSTANCE));
        peer.setLanAddress(payload.getLanAddress());
        peer.setWanAddress(payload.getWanAddress());
        peer.setAdditionalInfo(payload.getAdditionalInfo());
        peer.setAddress(packet.getAddress());
        peer.setLastResponse(System.currentTimeMillis());

        final byte[] peerMid = packet.getPeerMid();
        final byte[] peerMidFromPk = peer.getMid();

        // The mid carried by the packet must equal the mid derived from the payload's public key;
        // on mismatch the peer is never added or answered.
        if (!Arrays.equals(peerMid, peerMidFromPk)) {
            log.warn("Received IntroductionRequestPayload with wrong peer mid: {} - {}",
                    Hex.encodeHexString(peerMid), peer);
            return;
        }

        network.addPeer(peer);

        // The reply is type 161 and carries this side's service id, LAN estimate, WAN estimate,
        // additional info and public key, so the requester can register this device the same way.
        final byte[] serializedPacket =
                serializePacket(
                        161,
                        new IntroductionResponsePayload(
                                serviceId,
                                estimatedLanAddress,
                                network.getWanEstimationLog().estimateWan(),
                                getAdditionalInfo(),
                                network.getMyPeer().getPublicKey().keyToBin())
                                .serialize(getPrivateKey()));

        send(peer, serializedPacket);
    }

    /**
     * Applies the same service id and mid checks as a request but sends nothing back, which ends
     * the exchange.
     */
    private void onIntroductionResponsePacket(Packet packet) throws PacketDecodingException {
        final IntroductionPayload payload = IntroductionResponsePayload.deserialize(packet.getData(), 21, getPrivateKey());

        if (!Arrays.equals(payload.getServiceId(), this.serviceId)) {
            log.warn("Received IntroductionResponsePayload with unknown serviceId: {}", Hex.encodeHexString(payload.getServiceId()));
            return;
        }

        final Peer peer = new Peer(LibNaClPK.fromBin(payload.getPublicKey(), IPv8.LAZY_SODIUM_INSTANCE));
        peer.setLanAddress(payload.getLanAddress());
        peer.setWanAddress(payload.getWanAddress());
        peer.setAdditionalInfo(payload.getAdditionalInfo());
        peer.setAddress(packet.getAddress());
        peer.setLastResponse(System.currentTimeMillis());

        final byte[] peerMid = packet.getPeerMid();
        final byte[] peerMidFromPk = peer.getMid();

        if (!Arrays.equals(peerMid, peerMidFromPk)) {
            log.warn("Received IntroductionResponsePayload with wrong peer mid: {} - {}",
                    Hex.encodeHexString(peerMid), peer);
            return;
        }

        network.addPeer(peer);
    }

    private void onPingPacket(Packet packet) {
        // A null peer ends the handler, so a ping whose sender cannot be resolved gets no pong.
        final Peer peer = getPeerAndUpdateLastResponse(packet);
        if (peer == null) {
            return;
        }

        final PingPayload payload = PingPayload.deserialize(packet.getData(), 21, getPrivateKey());
        // The pong echoes the ping's identifier so the sender can find its cache entry; it is
        // serialized with the peer's public key.
        final byte[] serializedData = serializePacket(
                163,
                new PongPayload(payload.getIdentifier()).serialize(peer.getPublicKey()));
        send(peer, serializedData);
    }

    private void onPongPacket(Packet packet) {
        final Peer peer = getPeerAndUpdateLastResponse(packet);
        if (peer == null) {
            return;
        }

        final PongPayload payload = PongPayload.deserialize(packet.getData(), 21, getPrivateKey());
        // remove makes each identifier count once: a duplicate or unexpected pong finds null and
        // adds nothing. Example: a ping stored at 1000 ms answered at 1042 ms adds a ping of 42.
        final Long lastPing = pingRequestCache.remove(payload.getIdentifier());
        if (lastPing != null) {
            peer.addPing((int) (System.currentTimeMillis() - lastPing));
        }
    }

    private void onPunctureRequestPacket(Packet packet) throws PacketDecodingException {
        // Unlike the other payloads, this one is read without a private key.
        final PunctureRequestPayload payload =
                PunctureRequestPayload.deserialize(packet.getData(), 21);

        final byte[] serialized = serializePacket(
                167,
                new PuncturePayload().serialize());
        // The same puncture packet goes to both the LAN and the WAN address named in the request.
        endpoint.send(payload.getLanAddress(), serialized);
        endpoint.send(payload.getWanAddress(), serialized);
    }

    private void onTrackerResponsePacket(Packet packet) throws PacketDecodingException {
        final TrackerResponsePayload payload =
                TrackerResponsePayload.deserialize(packet.getData(), 21);
        // The tracker's view of this device's WAN address is logged before the peer-count check,
        // so it is kept even when no introductions follow.
        network.getWanEstimationLog().add(payload.getWanAddress());

        // At 30 or more known peers the candidates are ignored.
        if (network.getNumPeers() >= 30) {
            return; // Enough peers
        }

        // Send introduction requests
        byte[] serializedPacket = null;
        // Only indexes present in all three lists are used; with 5 mids, 4 LAN and 3 WAN
        // addresses, 3 candidates are tried.
        final int introductionCount = Math.min(payload.getIntroductionMids().size(),
                Math.min(payload.getLanIntroductionAddresses().size(),
                        payload.getWanIntroductionAddresses().size()));
        for (int i = 0; i < introductionCount; i++) {
            final byte[] peerMid = payload.getIntroductionMids().get(i);
            final Peer peerByMid = network.getPeerByMid(Hex.encodeHexString(peerMid));

            // Candidates are introduced to only when their mid is unknown or PingStrategy reports
            // the known peer as inactive.
            if (peerByMid == null || PingStrategy.isInactive(peerByMid)) {
                // Do introduction
                if (serializedPacket == null) {
                    // Built on first need and reused for every later candidate; when no candidate
                    // qualifies it is never built.
                    serializedPacket =
                            serializePacket(
                                    160,
                                    new IntroductionRequestPayload(
                                            serviceId,
                                            estimatedLanAddress,
                                            network.getWanEstimationLog().estimateWan(),
                                            getAdditionalInfo(),
                                            network.getMyPeer().getPublicKey().keyToBin())
                                            .serialize(getPrivateKey()));
                }

                endpoint.send(payload.getLanIntroductionAddresses().get(i), serializedPacket);
                // Try also the WAN address, but only if its IP is different from ours
                final IPAddress estimateWan = network.getWanEstimationLog().estimateWan();
                // The WAN address is skipped when its IP equals this device's own WAN estimate;
                // with no estimate yet it is always tried.
                if (estimateWan == null || !Arrays.equals(estimateWan.getIp(),
                        payload.getWanIntroductionAddresses().get(i).getIp())) {
                    endpoint.send(payload.getWanIntroductionAddresses().get(i), serializedPacket);
                }
            }
        }
    }

    /**
     * Estimates the LAN address and asks the trackers for peers.
     */
    @Override
    public void sendIntroductionRequests() {
        // The LAN estimate is refreshed first because the tracker request carries
        // estimatedLanAddress.
        estimateLan();
        sendTrackerRequestPayload();
    }

    /**
     * Estimates the LAN address again and introduces this device to every known peer, so both
     * sides refresh each other's info.
     */
    @Override
    public void sendDiscoveryBroadcasts() {
        estimateLan();
        // A failure for one peer is logged and the loop continues with the rest.
        for (Peer peer : network.getPeers()) {
            try {
                sendIntroductionRequestPacket(peer.getAddress());
            } catch (PacketDecodingException e) {
                log.warn("Can't introduce to {}", peer, e);
            }
        }
    }

    /**
     * Static hooks that forward a packet straight to the private handlers: first introduction
     * request, then response, ping, pong, puncture request and tracker response.
     */
    public static void handleFirstMessage(DiscoveryCommunity community, Packet packet) throws PacketDecodingException {
        community.onIntroductionRequestPacket(packet);
    }

    public static void handleSecondMessage(DiscoveryCommunity community, Packet packet) throws PacketDecodingException {
        community.onIntroductionResponsePacket(packet);
    }

    public static void handleThirdMessage(DiscoveryCommunity community, Packet packet) {
        community.onPingPacket(packet);
    }

    public static void handleFourthMessage(DiscoveryCommunity community, Packet packet) {
        community.onPongPacket(packet);
    }

    public static void handleFifthMessage(DiscoveryCommunity community, Packet packet) throws PacketDecodingException {
        community.onPunctureRequestPacket(packet);
    }

    public static void handleSixthMessage(DiscoveryCommunity community, Packet packet) throws PacketDecodingException {
        community.onTrackerResponsePacket(packet);
    }

    /**
     * Included in every introduction request and response this class builds.
     */
    public abstract Map<String, String> getAdditionalInfo();

    /**
     * Used to serialize outgoing introduction, ping and tracker payloads and to read incoming
     * introduction, ping and pong payloads.
     */
    protected abstract PrivateKey getPrivateKey();

    /**
     * Builds the same type 160 request the tracker handler uses, but freshly on each call and sent
     * to a single address.
     */
    public void sendIntroductionRequestPacket(IPAddress target) throws PacketDecodingException {
        byte[] data = serializePacket(
                160,
                new IntroductionRequestPayload(
                              serviceId,
                              estimatedLanAddress,
                              network.getWanEstimationLog().estimateWan(),
                              getAdditionalInfo(),
                              network.getMyPeer().getPublicKey().keyToBin())
                        .serialize(getPrivateKey()));
        endpoint.send(target, data);
    }

    public void sendPing(Peer peer) {
        final PingPayload pingPayload = new PingPayload(pingCounter.incrementAndGet());
        // The ping is serialized with the peer's public key, as the pong reply is.
        final byte[] data = serializePacket(162, pingPayload.serialize(peer.getPublicKey()));
        // The send time is stored after serialization, just before sending, so the measured time
        // leaves out building the packet.
        pingRequestCache.put(pingPayload.getIdentifier(), System.currentTimeMillis());
        send(peer, data);
    }

    public void sendTrackerRequestPayload() {
        final List<IPAddress> trackerAddresses = Community.TRACKER_ADDRESSES;
        // With no configured trackers nothing is sent.
        if (trackerAddresses.isEmpty()) {
            return;
        }

        // Picks a tracker uniformly; with three trackers the index is 0, 1 or 2.
        final IPAddress trackerAddress = trackerAddresses.get(RANDOM.nextInt(trackerAddresses.size()));
        // Type 164 carries the service id and both address estimates but no public key or
        // additional info.
        final byte[] serializedPacket = serializePacket(
                164,
                new TrackerRequestPayload(
                        serviceId,
                        estimatedLanAddress,
                        network.getWanEstimationLog().estimateWan())
                        .serialize(getPrivateKey()));
        endpoint.send(trackerAddress, serializedPacket);
    }
}
