package sk.dorvedor.slideshow.communication;

/**
 * A received packet or payload can't be decoded, decrypted or verified.
 */
public class PacketDecodingException extends Exception {

    /**
     * Checked, so every PacketListener must declare or handle it.
     */
    public PacketDecodingException(final String message) {
        super(message);
    }
}
