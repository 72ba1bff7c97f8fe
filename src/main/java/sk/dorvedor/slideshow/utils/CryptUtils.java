package sk.dorvedor.slideshow.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts secrets that are stored in settings, grabber addresses and configuration backups
 * (grabber and MQTT passwords, the communication private key), so they are not readable as plain
 * text. AES-GCM with a random IV; the result is the IV followed by the cipher text, as Base64.
 * <p>
 * The key is the same in every installation, because a backup must restore on another device.
 * This keeps secrets from casual reading only; it is no protection against someone who has the app.
 */
public class CryptUtils {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    /**
     * A fresh random 12-byte IV is drawn for every encryption, because reusing an IV with the same
     * GCM key exposes the plain text.
     */
    private static final int IV_LENGTH = 12;
    /**
     * With the full 128-bit tag, altered or foreign data fails in doFinal instead of decrypting to
     * garbage.
     */
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptUtils() {
    }

    /**
     * @param password text to encrypt; null or empty gives ""
     * @return standard Base64 text
     */
    public static String encryptPassword(final String password) {
        return password == null || password.isEmpty() ? "" : encryptPassword(password.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * @param data bytes to encrypt
     * @return standard Base64 text
     */
    public static String encryptPassword(final byte[] data) {
        // Encoded without line breaks; decoding with DEFAULT also accepts wrapped text.
        return Base64.encodeToString(encrypt(data), Base64.NO_WRAP);
    }

    /**
     * Reverses {@link #encryptPassword(String)}; "" gives "".
     *
     * @throws IllegalArgumentException if the text was not encrypted with this class
     */
    public static String decryptPassword(final String encrypted) {
        return new String(decryptPasswordToBytes(encrypted), StandardCharsets.UTF_8);
    }

    /**
     * Reverses {@link #encryptPassword(byte[])}.
     *
     * @throws IllegalArgumentException if the text was not encrypted with this class
     */
    public static byte[] decryptPasswordToBytes(final String encrypted) {
        return encrypted.isEmpty() ? new byte[0] : decrypt(Base64.decode(encrypted, Base64.DEFAULT));
    }

    /**
     * Encrypts to URL-safe text ({@link HashBase64}), usable in the user info part of an address.
     */
    public static String encryptPasswordWithHashBase64(final String password) {
        return HashBase64.encodeBase64(encrypt(password.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Reverses {@link #encryptPasswordWithHashBase64(String)}.
     *
     * @throws IllegalArgumentException if the text was not encrypted with this class
     */
    public static String decryptPasswordWithHashBase64(final String encrypted) {
        return new String(decrypt(HashBase64.decodeBase64(encrypted)), StandardCharsets.UTF_8);
    }

    private static byte[] encrypt(final byte[] data) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] encrypted = cipher.doFinal(data);
            // The layout is the 12-byte IV, then the cipher text with the 16-byte tag that GCM
            // appends. A 5-byte password gives 12 + 5 + 16 = 33 bytes, which is 44 Base64
            // characters.
            byte[] result = Arrays.copyOf(iv, IV_LENGTH + encrypted.length);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            return result;
        } catch (GeneralSecurityException ex) {
            // This is reached only when the platform lacks the algorithm, not because of the
            // input.
            throw new IllegalStateException("Can't encrypt", ex);
        }
    }

    private static byte[] decrypt(final byte[] data) {
        // Inputs longer than this but shorter than IV plus tag still fail in doFinal and surface
        // as IllegalArgumentException.
        if (data.length <= IV_LENGTH) {
            throw new IllegalArgumentException("Encrypted data too short");
        }
        try {
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        } catch (GeneralSecurityException ex) {
            // A tag mismatch (altered text or a different key) arrives here and is reported as bad
            // input.
            throw new IllegalArgumentException("Can't decrypt", ex);
        }
    }

    private static SecretKeySpec key() throws GeneralSecurityException {
        // The key is derived on every call as a 32-byte SHA-256 hash, giving AES-256. Changing
        // this text makes every stored secret and backup unreadable.
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest("sk.dorvedor.slideshow stored secrets".getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(hash, "AES");
    }
}
