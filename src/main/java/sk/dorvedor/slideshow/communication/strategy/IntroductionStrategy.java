package sk.dorvedor.slideshow.communication.strategy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.communication.DiscoveryCommunity;
import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.Peer;

/**
 * Asks the trackers for peers and introduces this device again to inactive peers.
 */
public class IntroductionStrategy extends Strategy<DiscoveryCommunity> {

    private static final Logger LOG = LoggerFactory.getLogger(IntroductionStrategy.class);

    public IntroductionStrategy(final DiscoveryCommunity community) {
        super(community);
    }

    @Override
    public void takeStep() {
        // Trackers are asked every step, even when peers are known, so discovery goes on with an
        // empty peer list.
        community.sendTrackerRequestPayload();
        for (Peer peer : community.getNetwork().getPeers()) {
            // Uses the 57.5 s threshold. These peers are kept until PingStrategy removes them
            // after 180 s.
            if (PingStrategy.isInactive(peer)) {
                try {
                    community.sendIntroductionRequestPacket(peer.getAddress());
                } catch (PacketDecodingException e) {
                    // A failed introduction is logged and doesn't stop the loop.
                    LOG.warn("Can't introduce to {}", peer, e);
                }
            }
        }
    }
}
