package sk.dorvedor.slideshow.communication.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import lombok.Getter;

import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.key.PrivateKey;
import sk.dorvedor.slideshow.communication.payload.Payload;
import sk.dorvedor.slideshow.communication.utils.DeserializeData;
import sk.dorvedor.slideshow.communication.utils.PayloadSerializationUtils;

/**
 * API command for a peer (packet types 170 and 171), encrypted for the receiver. Plain layout:
 * correlation id (8 B), operation (string), params (map).
 */
@Getter
public class ApiRequestMessage implements Payload {

    private final long correlationId;
    private final String operation;
    private final Map<String, String> params;

    public ApiRequestMessage(final long correlationId, final String operation, final Map<String, String> params) {
        this.correlationId = correlationId;
        this.operation = operation;
        this.params = params;
    }

    /**
     * @param key own key, which decrypts the message
     */
    public static ApiRequestMessage deserialize(final byte[] data, final int off, final PrivateKey key)
            throws PacketDecodingException {
        // Decrypts everything from off to the end, so the ciphertext must be the last field of the
        // packet.
        final byte[] plain = key.decrypt(Arrays.copyOfRange(data, off, data.length));
        // Null means the data wasn't sealed for this key. 13 is the shortest plain text accepted:
        // the 8-byte correlation id plus 5 bytes for operation and params.
        if (plain == null || plain.length < 13) {
            throw new PacketDecodingException("Can't decrypt API request");
        }
        // The operation starts right after the 8-byte correlation id; the params map starts where
        // the string ends.
        final DeserializeData<String> operation = PayloadSerializationUtils.deserializeString(plain, 8);
        final DeserializeData<Map<String, String>> params =
                PayloadSerializationUtils.deserializeMap(plain, operation.getOffset());
        return new ApiRequestMessage(PayloadSerializationUtils.deserializeLong(plain, 0), operation.getValue(),
                params.getValue());
    }

    /**
     * @param key public key of the receiving peer
     */
    public byte[] serialize(final PrivateKey key) throws PacketDecodingException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            // Field order must match deserialize: correlation id, operation, params.
            os.write(PayloadSerializationUtils.serializeLong(correlationId));
            PayloadSerializationUtils.serializeString(operation, os);
            PayloadSerializationUtils.serializeMap(params, os);
        } catch (IOException e) {
            throw new PacketDecodingException("Can't serialize API request: " + e);
        }
        // Sealed with the receiver's public key, so only its secret key opens it.
        return key.encrypt(os.toByteArray());
    }

    /**
     * Params are left out, as they can be large (e.g. a whole configuration).
     */
    @Override
    public String toString() {
        return "ApiRequestMessage{correlationId=" + correlationId + ", operation=" + operation + "}";
    }
}
