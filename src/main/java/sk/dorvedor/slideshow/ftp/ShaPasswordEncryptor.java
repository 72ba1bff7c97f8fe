package sk.dorvedor.slideshow.ftp;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.ftpserver.usermanager.PasswordEncryptor;

/**
 * Stores passwords as SHA-512 hex digests (128 characters, the size of user.password), for the web
 * interface and the FTP server.
 */
public final class ShaPasswordEncryptor implements PasswordEncryptor {

    /**
     * Stateless singleton, shared by the web interface and the FTP server.
     */
    public static final ShaPasswordEncryptor INSTANCE = new ShaPasswordEncryptor();

    private ShaPasswordEncryptor() {
    }

    @Override
    public String encrypt(final String password) {
        // The result is lowercase hex, and the same password always gives the same digest.
        return DigestUtils.sha512Hex(password);
    }

    /**
     * @return true when the clear text password hashes to the stored digest; false if either is null
     */
    @Override
    public boolean matches(final String passwordToCheck, final String storedPassword) {
        // Case is ignored, so a digest stored in uppercase hex still matches.
        return passwordToCheck != null && storedPassword != null
                && encrypt(passwordToCheck).equalsIgnoreCase(storedPassword);
    }
}
