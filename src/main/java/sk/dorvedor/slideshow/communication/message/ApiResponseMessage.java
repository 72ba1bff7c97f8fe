package sk.dorvedor.slideshow.communication.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import lombok.Getter;

import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.payload.Payload;
import sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils;

/**
 * Result of an API command (packet type 172), encrypted for the requesting peer. Plain layout:
 * correlation id (8 B), success (1 B), response present (1 B), response (string).
 */
public class ApiResponseMessage implements Payload {

    @Getter
    private final long correlationId;
    private final boolean success;
    @Getter
    private final String response;

    public ApiResponseMessage(final long correlationId, final boolean success, final String response) {
        this.correlationId = correlationId;
        this.success = success;
        this.response = response;
    }

    /**
     * @param key own key, which decrypts the message
     */
    public static ApiResponseMessage deserialize(final byte[] data, final int off, final PrivateKey key)
            throws PacketDecodingException {
        // Decrypts everything from off to the end of the packet.
        final byte[] plain = key.decrypt(Arrays.copyOfRange(data, off, data.length));
        // 10 bytes are the minimum: the 8-byte correlation id plus the success and presence flags.
        if (plain == null || plain.length < 10) {
            throw new PacketDecodingException("Can't decrypt API response");
        }
        // The string is read only when the presence byte is nonzero; otherwise the response is
        // null. This keeps a missing response apart from an empty one.
        return new ApiResponseMessage(PayloadSerializationUtils.deserializeLong(plain, 0), plain[8] != 0,
                plain[9] != 0 ? PayloadSerializationUtils.deserializeString(plain, 10).getValue() : null);
    }

    /**
     * @param key public key of the requesting peer
     */
    public byte[] serialize(final PrivateKey key) throws PacketDecodingException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            os.write(PayloadSerializationUtils.serializeLong(correlationId));
            // The two flag bytes sit at offsets 8 and 9, where deserialize reads them.
            os.write(success ? 1 : 0);
            os.write(response != null ? 1 : 0);
            PayloadSerializationUtils.serializeString(response, os);
        } catch (IOException e) {
            throw new PacketDecodingException("Can't serialize API response: " + e);
        }
        return key.encrypt(os.toByteArray());
    }

    @Override
    public String toString() {
        return "ApiResponseMessage{correlationId=" + correlationId + ", success=" + success + "}";
    }
}
