package sk.dorvedor.slideshow.communication;

/**
 * Receives packets from an endpoint or a community.
 */
@FunctionalInterface
public interface PacketListener {

    /**
     * Throws for a packet it cannot decode.
     */
    void onPacket(Packet packet) throws PacketDecodingException;
}
