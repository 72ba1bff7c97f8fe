package sk.dorvedor.slideshow.communication.key;

import com.goterl.lazysodium.LazySodium;
import com.goterl.lazysodium.interfaces.Box;
import com.goterl.lazysodium.interfaces.Sign;

/**
 * Own key of the device. The box key pair comes from a random per-device seed (the binary form);
 * the signing key pair comes from the salt, so every device with the same group code signs with
 * the same key.
 */
public class LibNaClSK extends LibNaClPK {

    private final byte[] seed;
    private final byte[] secretKey;
    private final byte[] signKey;

    private LibNaClSK(final byte[] seed, final byte[] salt, final LazySodium lazySodium) {
        // Zeroed buffers that the seed functions below fill in. They are the parent's arrays, so
        // the inherited verify and encrypt use the derived keys.
        super(new byte[Box.PUBLICKEYBYTES], new byte[Sign.PUBLICKEYBYTES], lazySodium);
        this.seed = seed;
        this.secretKey = new byte[Box.SECRETKEYBYTES];
        this.signKey = new byte[Sign.SECRETKEYBYTES];
        // Both pairs are deterministic: the same seed and salt always give the same keys. The salt
        // serves as the Ed25519 seed.
        if (!lazySodium.cryptoBoxSeedKeypair(publicKey, secretKey, seed)
                || !lazySodium.cryptoSignSeedKeypair(verifyKey, signKey, salt)) {
            throw new IllegalStateException("Can't create key pair");
        }
    }

    public static LibNaClSK generate(final LazySodium lazySodium, final byte[] salt) {
        return new LibNaClSK(lazySodium.randomBytesBuf(Box.SEEDBYTES), salt, lazySodium);
    }

    public static LibNaClSK fromBin(final byte[] bin, final byte[] salt, final LazySodium lazySodium) {
        if (bin == null || bin.length != Box.SEEDBYTES) {
            throw new IllegalArgumentException("Invalid private key length");
        }
        return new LibNaClSK(bin, salt, lazySodium);
    }

    @Override
    public byte[] keyToBin() {
        // Only the box seed is stored. The signing pair is rebuilt from the salt, so fromBin needs
        // the same salt to restore the same key.
        return seed.clone();
    }

    @Override
    public PrivateKey getPublicKey() {
        // Leaves out the secret halves; the result can only verify and encrypt.
        return new LibNaClPK(publicKey, verifyKey, lazySodium);
    }

    @Override
    public byte[] sign(final byte[] message) {
        final byte[] signature = new byte[Sign.BYTES];
        if (!lazySodium.cryptoSignDetached(signature, message, message.length, signKey)) {
            throw new IllegalStateException("Can't sign message");
        }
        return signature;
    }

    @Override
    public byte[] decrypt(final byte[] data) {
        // Shorter input can't be a sealed box and would give a negative buffer size. Null matches
        // the decrypt contract.
        if (data.length < Box.SEALBYTES) {
            return null;
        }
        final byte[] message = new byte[data.length - Box.SEALBYTES];
        return lazySodium.cryptoBoxSealOpen(message, data, data.length, publicKey, secretKey) ? message : null;
    }
}
