package sk.dorvedor.slideshow.communication.strategy;

import sk.dorvedor.slideshow.communication.DiscoveryCommunity;
import sk.dorvedor.slideshow.communication.Peer;

/**
 * Pings every known peer, and drops peers that haven't responded for three minutes.
 */
public class PingStrategy extends Strategy<DiscoveryCommunity> {

    /**
     * Inactive after 57.5 s without a response, removed after 180 s. In between,
     * IntroductionStrategy introduces this device to the peer again.
     */
    private static final long INACTIVE_AFTER_MS = 57_500L;
    private static final long REMOVE_AFTER_MS = 180_000L;

    public PingStrategy(final DiscoveryCommunity community) {
        super(community);
    }

    /**
     * @return true if the peer hasn't responded in the last 57.5 seconds
     */
    public static boolean isInactive(final Peer peer) {
        return silentFor(peer) > INACTIVE_AFTER_MS;
    }

    private static long silentFor(final Peer peer) {
        final Long lastResponse = peer.getLastResponse();
        // A peer that never responded counts as silent forever. Long.MAX_VALUE exceeds both
        // limits, so such a peer is removed on the next step.
        return lastResponse == null ? Long.MAX_VALUE : System.currentTimeMillis() - lastResponse;
    }

    @Override
    public void takeStep() {
        for (Peer peer : community.getNetwork().getPeers()) {
            if (silentFor(peer) > REMOVE_AFTER_MS) {
                community.getNetwork().removePeer(peer);
            } else {
                community.sendPing(peer);
            }
        }
    }
}
