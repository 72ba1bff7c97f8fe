package sk.dorvedor.slideshow.communication.payload;

import java.util.Map;

import sk.dorvedor.slideshow.communication.PacketDecodingException;
import sk.dorvedor.slideshow.communication.address.IPAddress;
import sk.dorvedor.slideshow.communication.key.PrivateKey;

/**
 * Introduction request (packet type 160); same layout as {@link IntroductionPayload}.
 */
public class IntroductionRequestPayload extends IntroductionPayload {

    public IntroductionRequestPayload(final byte[] serviceId, final IPAddress lanAddress, final IPAddress wanAddress,
            final Map<String, String> additionalInfo, final byte[] publicKey) {
        super(serviceId, lanAddress, wanAddress, additionalInfo, publicKey);
    }

    /**
     * Returns the base type, because read always builds an IntroductionPayload. Callers can't tell
     * a request from a response by class. The layout and the signature check are shared with the
     * response.
     */
    public static IntroductionPayload deserialize(final byte[] data, final int off, final PrivateKey key)
            throws PacketDecodingException {
        return read(data, off, key);
    }
}
