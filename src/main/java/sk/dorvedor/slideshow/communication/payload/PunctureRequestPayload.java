package sk.dorvedor.slideshow.communication.payload;

import lombok.Getter;

import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils;

/**
 * Puncture request (packet type 165) from a tracker: the LAN and WAN address (7 B each) of a peer
 * that wants to reach this one.
 */
@Getter
public class PunctureRequestPayload implements Payload {

    private final IPAddress lanAddress;
    private final IPAddress wanAddress;

    public PunctureRequestPayload(final IPAddress lanAddress, final IPAddress wanAddress) {
        this.lanAddress = lanAddress;
        this.wanAddress = wanAddress;
    }

    public static PunctureRequestPayload deserialize(final byte[] data, final int off) throws PacketDecodingException {
        // Two 7-byte addresses: LAN at off, WAN at off + 7. Any trailing bytes are ignored.
        if (data.length < off + 14) {
            throw new PacketDecodingException("Puncture request too short");
        }
        return new PunctureRequestPayload(PayloadSerializationUtils.deserializeIpAddress(data, off),
                PayloadSerializationUtils.deserializeIpAddress(data, off + 7));
    }
}
