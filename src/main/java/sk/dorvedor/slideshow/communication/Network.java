package sk.dorvedor.slideshow.communication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Getter;
import lombok.Setter;

import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.utils.WanEstimationLog;

/**
 * The verified peers of a community, keyed by mid.
 */
public class Network {

    /**
     * Insertion order is kept for getPeers(). The map is accessed only under this object's lock.
     */
    private final Map<String, Peer> peers = new LinkedHashMap<>();
    /**
     * A concurrent set, because addBlacklistAddress is not synchronized.
     */
    private final Set<IPAddress> blacklist = ConcurrentHashMap.newKeySet();
    @Getter
    private final WanEstimationLog wanEstimationLog = new WanEstimationLog();
    @Getter
    @Setter
    private volatile Peer myPeer;

    /**
     * Peers at this address are never added.
     */
    public void addBlacklistAddress(final IPAddress address) {
        blacklist.add(address);
    }

    /**
     * Adds a peer, or updates the known peer with the same mid from the set fields of the given
     * one. Only peers with a public key are added; own peer and blacklisted addresses are skipped.
     */
    public synchronized void addPeer(final Peer peer) {
        // Own mid is compared by content, since arrays have identity equals.
        if (myPeer != null && Arrays.equals(myPeer.getMid(), peer.getMid())
                || peer.getAddress() != null && blacklist.contains(peer.getAddress())) {
            return;
        }
        final Peer known = peers.get(peer.getMidAsString());
        if (known == null) {
            // A key-less peer (made from a mid only) is never added; it can only update a known
            // one.
            if (peer.getPublicKey() != null) {
                peers.put(peer.getMidAsString(), peer);
            }
        } else if (known != peer) {
            // Null or empty fields leave the known values, so an update never clears them.
            if (peer.getAddress() != null) {
                known.setAddress(peer.getAddress());
            }
            if (peer.getLanAddress() != null) {
                known.setLanAddress(peer.getLanAddress());
            }
            if (peer.getWanAddress() != null) {
                known.setWanAddress(peer.getWanAddress());
            }
            if (!peer.getAdditionalInfo().isEmpty()) {
                known.setAdditionalInfo(peer.getAdditionalInfo());
            }
            if (peer.getLastRequest() != null) {
                known.setLastRequest(peer.getLastRequest());
            }
            if (peer.getLastResponse() != null) {
                known.setLastResponse(peer.getLastResponse());
            }
        }
    }

    public synchronized void removePeer(final Peer peer) {
        peers.remove(peer.getMidAsString());
    }

    /**
     * @param mid hex form of the mid
     * @return the peer or null
     */
    public synchronized Peer getPeerByMid(final String mid) {
        return peers.get(mid);
    }

    public synchronized List<Peer> getPeers() {
        // A copy, so callers can iterate without holding the lock.
        return new ArrayList<>(peers.values());
    }

    public synchronized int getNumPeers() {
        return peers.size();
    }
}
