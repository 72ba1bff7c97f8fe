package sk.dorvedor.slideshow.communication.key;

/**
 * Key of a peer. A full key (own device) signs and decrypts; a public key of another peer only
 * verifies and encrypts.
 */
public interface PrivateKey {

    /**
     * @return binary form of this key, read back by the matching fromBin
     */
    byte[] keyToBin();

    /**
     * @return the Ed25519 verify key, shared by the devices of one group
     */
    byte[] verifyKeyToBin();

    PrivateKey getPublicKey();

    /**
     * @return detached signature of the message
     */
    byte[] sign(byte[] message);

    boolean verify(byte[] signature, byte[] message);

    /**
     * Encrypts data so that only the holder of this key's secret part can read it.
     */
    byte[] encrypt(byte[] data);

    /**
     * @return decrypted data, or null if the data wasn't encrypted for this key
     */
    byte[] decrypt(byte[] data);
}
