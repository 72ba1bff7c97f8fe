package sk.dorvedor.slideshow.communication;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.address.IPv4Address;
import sk.dorvedor.slideshow.communication.strategy.Strategy;

/**
 * Introduces this device to devices found on the LAN (by the multicast server). An address is
 * tried again on each step until a peer answers from it, at most five times.
 */
public class NetworkDiscoveryStrategy extends Strategy<DiscoveryCommunity> {

    private static final Logger LOG = LoggerFactory.getLogger(NetworkDiscoveryStrategy.class);
    private static final int MAX_ATTEMPTS = 5;

    /**
     * A concurrent map: registerDevice may run while takeStep iterates. Its weakly consistent
     * iterator tolerates put and remove during the loop.
     */
    private final Map<IPAddress, Integer> attempts = new ConcurrentHashMap<>();

    public NetworkDiscoveryStrategy(final DiscoveryCommunity community) {
        super(community);
    }

    /**
     * Sends an introduction request to the device at once and remembers it for the next steps.
     *
     * @param ip IP of the device
     * @param port its IPv8 port
     */
    public void registerDevice(final String ip, final Integer port) {
        try {
            final IPAddress address = new IPv4Address(ip, port);
            // The immediate send is attempt 1, and re-registering restarts the count. Steps then
            // send at counts 1 to 4, so five sends in all.
            attempts.put(address, 1);
            community.sendIntroductionRequestPacket(address);
        } catch (Exception e) {
            LOG.warn("Can't introduce to discovered device {}:{}", ip, port, e);
        }
    }

    @Override
    public void takeStep() {
        for (Map.Entry<IPAddress, Integer> entry : attempts.entrySet()) {
            final IPAddress address = entry.getKey();
            // A peer at this address has answered, or all five attempts are used.
            if (isPeer(address) || entry.getValue() >= MAX_ATTEMPTS) {
                attempts.remove(address);
            } else {
                attempts.put(address, entry.getValue() + 1);
                try {
                    community.sendIntroductionRequestPacket(address);
                } catch (PacketDecodingException e) {
                    LOG.warn("Can't introduce to discovered device {}", address, e);
                }
            }
        }
    }

    private boolean isPeer(final IPAddress address) {
        for (Peer peer : community.getNetwork().getPeers()) {
            if (address.equals(peer.getAddress())) {
                return true;
            }
        }
        return false;
    }
}
