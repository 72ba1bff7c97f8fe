package sk.dorvedor.slideshow.communication.payload;

import static sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils.deserializeInt;
import static sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils.deserializeIpAddress;
import static sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils.deserializeMap;
import static sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils.packSignedMessage;
import static sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils.serializeInt;
import static sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils.serializeIpAddress;
import static sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils.serializeMap;
import static sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils.verifySignedMessage;

import com.goterl.lazysodium.interfaces.Sign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import lombok.Getter;

import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.utils.DeserializeData;

/**
 * Introduction of a peer, signed with the group key. Layout: service id (4-byte length + bytes),
 * LAN address (7 B), WAN address (7 B), additional info (map), public key (4-byte length + bytes),
 * signature (64 B).
 */
@Getter
public class IntroductionPayload implements Payload {

    private final byte[] serviceId;
    private final IPAddress lanAddress;
    private final IPAddress wanAddress;
    private final Map<String, String> additionalInfo;
    private final byte[] publicKey;

    public IntroductionPayload(final byte[] serviceId, final IPAddress lanAddress, final IPAddress wanAddress,
            final Map<String, String> additionalInfo, final byte[] publicKey) {
        this.serviceId = serviceId;
        this.lanAddress = lanAddress;
        this.wanAddress = wanAddress;
        this.additionalInfo = additionalInfo;
        this.publicKey = publicKey;
    }

    /**
     * Reads and verifies an introduction.
     *
     * @param key own key; its verify key is shared by the group
     */
    protected static IntroductionPayload read(final byte[] data, final int off, final PrivateKey key)
            throws PacketDecodingException {
        // The last Sign.BYTES (64) bytes are the signature, so anything shorter can't hold one.
        if (data.length < off + Sign.BYTES) {
            throw new PacketDecodingException("Introduction too short");
        }
        final int end = data.length - Sign.BYTES;
        // The signature covers everything from off up to the signature, and it is checked before
        // any field is parsed. The verify key is shared by the group, so a valid signature shows
        // group membership, not which device sent it.
        verifySignedMessage(Arrays.copyOfRange(data, off, end), Arrays.copyOfRange(data, end, data.length), key);

        final byte[] serviceId = readBytes(data, off);
        // Skips the 4-byte length prefix and the service id.
        int pos = off + 4 + serviceId.length;
        final IPAddress lanAddress = deserializeIpAddress(data, pos);
        // Each address takes 7 bytes: LAN at pos, WAN at pos + 7, the map at pos + 14. For
        // example, with a 20-byte service id at off 0, pos is 24 and the map starts at 38.
        final IPAddress wanAddress = deserializeIpAddress(data, pos + 7);
        final DeserializeData<Map<String, String>> info = deserializeMap(data, pos + 14);
        // The public key follows the map directly.
        final byte[] publicKey = readBytes(data, info.getOffset());
        return new IntroductionPayload(serviceId, lanAddress, wanAddress, info.getValue(), publicKey);
    }

    /**
     * Reads a 4-byte length, then that many bytes.
     */
    private static byte[] readBytes(final byte[] data, final int off) throws PacketDecodingException {
        final int length = deserializeInt(data, off);
        // A negative length, or one that runs past the end of data, is refused with a decoding
        // error before copyOfRange is called.
        if (length < 0 || off + 4 + length > data.length) {
            throw new PacketDecodingException("Invalid introduction field length " + length);
        }
        return Arrays.copyOfRange(data, off + 4, off + 4 + length);
    }

    /**
     * @param key own key, which signs the introduction
     */
    public byte[] serialize(final PrivateKey key) throws PacketDecodingException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // Order must match read: service id, LAN, WAN, map, public key. packSignedMessage
            // appends the signature last.
            os.write(serializeInt(serviceId.length));
            os.write(serviceId);
            os.write(serializeIpAddress(lanAddress));
            os.write(serializeIpAddress(wanAddress));
            serializeMap(additionalInfo, os);
            os.write(serializeInt(publicKey.length));
            os.write(publicKey);
        } catch (IOException e) {
            throw new PacketDecodingException("Can't serialize introduction: " + e);
        }
        return packSignedMessage(os.toByteArray(), key);
    }
}
