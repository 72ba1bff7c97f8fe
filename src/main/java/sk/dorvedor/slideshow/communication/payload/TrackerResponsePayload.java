package sk.dorvedor.slideshow.communication.payload;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.Getter;

import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils;

/**
 * Tracker response (packet type 166): this device's WAN address as the tracker sees it (7 B), a
 * count byte, then per introduced peer its mid (20 B), LAN address (7 B) and WAN address (7 B).
 */
@Getter
public class TrackerResponsePayload implements Payload {

    private final IPAddress wanAddress;
    private final List<byte[]> introductionMids = new ArrayList<>();
    private final List<IPAddress> lanIntroductionAddresses = new ArrayList<>();
    private final List<IPAddress> wanIntroductionAddresses = new ArrayList<>();

    private TrackerResponsePayload(final IPAddress wanAddress) {
        this.wanAddress = wanAddress;
    }

    public static TrackerResponsePayload deserialize(final byte[] data, final int off) throws PacketDecodingException {
        // The minimum, for zero introductions: 7 bytes of WAN address and 1 count byte.
        if (data.length < off + 8) {
            throw new PacketDecodingException("Tracker response too short");
        }
        final TrackerResponsePayload payload =
                new TrackerResponsePayload(PayloadSerializationUtils.deserializeIpAddress(data, off));
        // Read unsigned, so the count is 0 to 255.
        final int count = data[off + 7] & 0xFF;
        // Each entry is 34 bytes: mid 20, LAN 7, WAN 7. For example, 3 peers need off + 8 + 102
        // bytes. Even 255 entries can't overflow the int.
        if (data.length < off + 8 + count * 34) {
            throw new PacketDecodingException("Tracker response too short for " + count + " introductions");
        }
        // The three lists stay index-aligned: entry i of each belongs to the same peer.
        for (int i = 0, pos = off + 8; i < count; i++, pos += 34) {
            payload.introductionMids.add(Arrays.copyOfRange(data, pos, pos + 20));
            payload.lanIntroductionAddresses.add(PayloadSerializationUtils.deserializeIpAddress(data, pos + 20));
            payload.wanIntroductionAddresses.add(PayloadSerializationUtils.deserializeIpAddress(data, pos + 27));
        }
        return payload;
    }
}
