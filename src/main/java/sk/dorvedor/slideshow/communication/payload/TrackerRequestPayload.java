package sk.dorvedor.slideshow.communication.payload;

import java.io.ByteArrayOutputStream;

import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils;

/**
 * Tracker request (packet type 164), signed with the group key. Layout: service id (4-byte length
 * + bytes), LAN address (7 B), WAN address (7 B), signature (64 B).
 */
public class TrackerRequestPayload implements Payload {

    private final byte[] serviceId;
    private final IPAddress lanAddress;
    private final IPAddress wanAddress;

    public TrackerRequestPayload(final byte[] serviceId, final IPAddress lanAddress, final IPAddress wanAddress) {
        this.serviceId = serviceId;
        this.lanAddress = lanAddress;
        this.wanAddress = wanAddress;
    }

    public byte[] serialize(final PrivateKey key) {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Starts like an introduction (length, service id, LAN, WAN) but has no info map or public
        // key. packSignedMessage appends the signature.
        write(os, PayloadSerializationUtils.serializeInt(serviceId.length));
        write(os, serviceId);
        write(os, PayloadSerializationUtils.serializeIpAddress(lanAddress));
        write(os, PayloadSerializationUtils.serializeIpAddress(wanAddress));
        return PayloadSerializationUtils.packSignedMessage(os.toByteArray(), key);
    }

    /**
     * ByteArrayOutputStream.write(byte[], int, int) declares no IOException, so this helper avoids
     * the try block that serialization needs elsewhere.
     */
    private static void write(final ByteArrayOutputStream os, final byte[] data) {
        os.write(data, 0, data.length);
    }
}
