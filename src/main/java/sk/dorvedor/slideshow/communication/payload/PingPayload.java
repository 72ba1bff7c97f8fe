package sk.dorvedor.slideshow.communication.payload;

import java.util.Arrays;

import lombok.Getter;

import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils;

/**
 * Ping (packet type 162): a 4-byte identifier, encrypted for the receiving peer.
 */
@Getter
public class PingPayload implements Payload {

    private final int identifier;

    public PingPayload(final int identifier) {
        this.identifier = identifier;
    }

    /**
     * @param key own key, which decrypts the payload
     * @throws IllegalArgumentException if the payload wasn't encrypted for this key
     */
    public static PingPayload deserialize(final byte[] data, final int off, final PrivateKey key) {
        // Everything from off to the end is the sealed identifier.
        final byte[] plain = key.decrypt(Arrays.copyOfRange(data, off, data.length));
        // Exactly 4 plain bytes are required; null means the data wasn't sealed for this key.
        // Unlike the signed payloads, this throws IllegalArgumentException.
        if (plain == null || plain.length != 4) {
            throw new IllegalArgumentException("Can't decrypt ping");
        }
        return new PingPayload(PayloadSerializationUtils.deserializeInt(plain, 0));
    }

    /**
     * @param key public key of the receiving peer
     */
    public byte[] serialize(final PrivateKey key) {
        // Sealed with the receiver's public key: 4 bytes plus Box.SEALBYTES.
        return key.encrypt(PayloadSerializationUtils.serializeInt(identifier));
    }
}
