package sk.dorvedor.slideshow.communication.key;

import com.goterl.lazysodium.LazySodium;
import com.goterl.lazysodium.interfaces.Box;
import com.goterl.lazysodium.interfaces.Sign;

import java.util.Arrays;

/**
 * Public key of a peer: Curve25519 box key (encryption) and Ed25519 verify key (signatures).
 * Binary form: 32 bytes box key, then 32 bytes verify key.
 */
public class LibNaClPK implements PrivateKey {

    protected final byte[] publicKey;
    protected final byte[] verifyKey;
    protected final LazySodium lazySodium;

    protected LibNaClPK(final byte[] publicKey, final byte[] verifyKey, final LazySodium lazySodium) {
        this.publicKey = publicKey;
        this.verifyKey = verifyKey;
        this.lazySodium = lazySodium;
    }

    /**
     * bin must be exactly Box.PUBLICKEYBYTES + Sign.PUBLICKEYBYTES (32 + 32 = 64) bytes. The
     * halves are copied, so later changes to bin don't reach the key.
     */
    public static LibNaClPK fromBin(final byte[] bin, final LazySodium lazySodium) {
        if (bin == null || bin.length != Box.PUBLICKEYBYTES + Sign.PUBLICKEYBYTES) {
            throw new IllegalArgumentException("Invalid public key length");
        }
        return new LibNaClPK(Arrays.copyOfRange(bin, 0, Box.PUBLICKEYBYTES),
                Arrays.copyOfRange(bin, Box.PUBLICKEYBYTES, bin.length), lazySodium);
    }

    @Override
    public byte[] keyToBin() {
        // Inverse of fromBin: box key first, then verify key.
        final byte[] bin = Arrays.copyOf(publicKey, publicKey.length + verifyKey.length);
        System.arraycopy(verifyKey, 0, bin, publicKey.length, verifyKey.length);
        return bin;
    }

    @Override
    public byte[] verifyKeyToBin() {
        return verifyKey.clone();
    }

    @Override
    public PrivateKey getPublicKey() {
        // Already public, so it returns itself.
        return this;
    }

    @Override
    public byte[] sign(final byte[] message) {
        throw new UnsupportedOperationException("A public key can't sign");
    }

    @Override
    public boolean verify(final byte[] signature, final byte[] message) {
        // A signature of the wrong length gives false before the library call, so callers get
        // false rather than an exception.
        return signature.length == Sign.BYTES
                && lazySodium.cryptoSignVerifyDetached(signature, message, message.length, verifyKey);
    }

    @Override
    public byte[] encrypt(final byte[] data) {
        // A sealed box is the plain text plus Box.SEALBYTES of overhead for the ephemeral key and
        // the MAC.
        final byte[] cipher = new byte[data.length + Box.SEALBYTES];
        if (!lazySodium.cryptoBoxSeal(cipher, data, data.length, publicKey)) {
            throw new IllegalStateException("Can't encrypt data");
        }
        return cipher;
    }

    @Override
    public byte[] decrypt(final byte[] data) {
        throw new UnsupportedOperationException("A public key can't decrypt");
    }
}
