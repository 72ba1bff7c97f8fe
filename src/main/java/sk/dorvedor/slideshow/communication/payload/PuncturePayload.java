package sk.dorvedor.slideshow.communication.payload;

/**
 * Puncture (packet type 167): an empty packet that opens the NAT towards a peer.
 */
public class PuncturePayload implements Payload {

    public byte[] serialize() {
        return new byte[0];
    }
}
