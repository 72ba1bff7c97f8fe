package sk.dorvedor.slideshow.communication;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.codec.digest.DigestUtils;

import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.utils.Hex;

/**
 * A device of the group. Its mid is the SHA-1 of its public key; a peer made from a mid alone
 * (no key) only carries request times into the {@link Network}.
 */
public class Peer {

    private static final int MAX_PINGS = 5;

    @Getter
    private final byte[] mid;
    @Getter
    private final PrivateKey publicKey;
    @Getter
    @Setter
    private IPAddress address;
    @Getter
    @Setter
    private IPAddress lanAddress;
    @Getter
    @Setter
    private IPAddress wanAddress;
    @Getter
    @Setter
    private Map<String, String> additionalInfo = Collections.emptyMap();
    @Getter
    @Setter
    private Long lastRequest;
    @Getter
    @Setter
    private Long lastResponse;
    /**
     * The list is accessed only under this object's lock.
     */
    private final LinkedList<Integer> pings = new LinkedList<>();

    public Peer(final PrivateKey publicKey) {
        this.publicKey = publicKey;
        // The mid is always 20 bytes, which matches the mid field of Packet.
        this.mid = DigestUtils.sha1(publicKey.keyToBin());
    }

    public Peer(final byte[] mid) {
        this.publicKey = null;
        // Network.addPeer only uses such a peer to update a known one.
        this.mid = mid;
    }

    public String getMidAsString() {
        return Hex.encodeHexString(mid);
    }

    /**
     * Records a round trip time; the last five are kept.
     */
    public synchronized void addPing(final int ping) {
        pings.add(ping);
        if (pings.size() > MAX_PINGS) {
            // The oldest time is dropped.
            pings.removeFirst();
        }
    }

    /**
     * @return average of the recorded round trip times in ms, or null if none is recorded yet
     */
    public synchronized Integer getAveragePing() {
        if (pings.isEmpty()) {
            return null;
        }
        int sum = 0;
        for (int ping : pings) {
            sum += ping;
        }
        // Integer division truncates: pings 10 and 11 average to 10.
        return sum / pings.size();
    }

    @Override
    public String toString() {
        // The name is the "nm" entry of additionalInfo, or null when it is absent.
        return "Peer{mid=" + getMidAsString() + ", name=" + additionalInfo.get("nm") + ", address=" + address
                + ", lan=" + lanAddress + ", wan=" + wanAddress + ", lastResponse=" + lastResponse + "}";
    }
}
