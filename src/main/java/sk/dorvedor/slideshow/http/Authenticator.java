package sk.dorvedor.slideshow.http;

import java.util.concurrent.ConcurrentHashMap;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.mina.util.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.database.dao.AccessUserDao;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.enums.UserRole;
import sk.dorvedor.slideshow.ftp.ShaPasswordEncryptor;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.HashBase64;

/**
 * Authenticator and session manager
 *
 */
public class Authenticator {
    private static final Logger LOG = LoggerFactory.getLogger(Authenticator.class);

    public static final String COOKIE_NAME = "__SESSION_ID__";
    public static final String TUNNEL_COOKIE_NAME = "__TUNNEL_SESSION_ID__";
    public static final String SYSTEM_USER = "__SYSTEM_USER__";
    /**
     * In milliseconds: 30 * 86400 * 1000 = 2,592,000,000. The final L keeps the last
     * multiplication in long.
     */
    private static final long LONG_SESSION_AGE = 30 * 86400 * 1000L; // 30 days
    private static final long SHORT_SESSION_AGE = 3600 * 1000L; // 1 hour
    /**
     * Cookie ages are in seconds: 60 * 86400 = 5,184,000. The cookie outlives the 30-day session
     * it carries.
     */
    private static final int LONG_COOKIE_AGE = 5184000; // 60 days
    private static final int SHORT_COOKIE_AGE = 172800; // 2 days

    private final byte[] secretKey;
    private final Map<String, Session> sessions;
    private final Map<String, Long> revokedSessions;
    private final Random random;

    public Authenticator() {
        secretKey = SystemSettings.getInternalPassword().getBytes(StandardCharsets.UTF_8);
        sessions = new ConcurrentHashMap<>();
        revokedSessions = new ConcurrentHashMap<>();
        random = new SecureRandom();
    }

    /**
     * @return password to generate for special user {@link #SYSTEM_USER}
     */
    public static String getSystemUserPassword() {
        final String code = UserSettings.COMMUNICATION_SERVER_CODE.getString();
        if (code == null || code.isEmpty()) {
            // Server code was not provided
            return null;
        }
        // Base64 of SHA-384 over the server code followed by the internal password.
        return HashBase64.encodeBase64(
                DigestUtils.sha384(new StringBuilder(code).append(SystemSettings.getInternalPassword()).toString()));
    }

    /**
     * Try to validate session.
     *
     * @param basicAuthCookie session cookie
     * @return session or null when session is not valid
     */
    private Session decryptSession(String basicAuthCookie) {
        try {
            Cipher cipher = getCipher(Cipher.DECRYPT_MODE);
            String cookie = new String(cipher.doFinal(Base64.decodeBase64(basicAuthCookie.getBytes())),
                    StandardCharsets.UTF_8);
            String[] s = cookie.split("\\.");
            // The payload is "random.x.userId.timestamp.maxAge". Short-session keys, malformed
            // values and parse or cipher errors all fail here and give null.
            if (s.length == 5 && s[1].equals("x")) {
                AccessUser user = AccessUserDao.getInstance().get(Long.parseLong(s[2]));
                if (user == null) {
                    return null;
                }
                // The max age is taken from the cookie itself, not from the constants.
                return new Session(user, Long.parseLong(s[3]), Long.parseLong(s[4]));
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Encrypt long session.
     *
     * @param cookie cookie
     * @return encrypted session
     */
    private String encryptSession(String cookie) {
        try {
            Cipher cipher = getCipher(Cipher.ENCRYPT_MODE);
            byte[] encrypted = cipher.doFinal(cookie.getBytes(StandardCharsets.UTF_8));
            return new String(Base64.encodeBase64(encrypted));
        } catch (Exception e) {
            throw new RuntimeException("Can't encrypt password", e);
        }
    }

    /**
     * Initialize AES cipher.
     *
     * @param mode {@link Cipher#ENCRYPT_MODE} or {@link Cipher#DECRYPT_MODE}
     * @return initialized cipher
     */
    private Cipher getCipher(int mode) throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, NoSuchPaddingException {
        // A new Cipher is built on each call, since one Cipher instance cannot be shared between
        // threads.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // AES accepts only 16, 24 or 32 byte keys. Other internal password lengths make init
        // throw, which surfaces as a RuntimeException when encrypting and as null when decrypting.
        SecretKeySpec key = new SecretKeySpec(secretKey, "AES");
        IvParameterSpec iv = new IvParameterSpec(
                new byte[cipher.getBlockSize()]);
        cipher.init(mode, key, iv);
        return cipher;
    }

    /**
     * Basic authentication (username + password).
     *
     * @param basicAuth Basic auth header
     * @return access user or null when password is wrong
     */
    private AccessUser loginBasic(String basicAuth) {
        String[] parts = parseString(basicAuth);
        if (parts.length == 2) {
            try {
                // The system user has no database record. It is accepted only while a
                // communication server code is set.
                if (parts[0].equals(SYSTEM_USER)) {
                    String password = getSystemUserPassword();
                    if (password == null || !password.equals(parts[1])) {
                        return null;
                    }
                    return new AccessUser("System user", "system-user", null, UserRole.ADMIN);
                }
                AccessUser user = AccessUserDao.getInstance().getByUsername(parts[0]);
                if (user != null && ShaPasswordEncryptor.INSTANCE.matches(parts[1], user.getPassword())) {
                    return user;
                }
            } catch (SQLException e) {
                LOG.warn("Can't get user '{}' from database", parts[0], e);
            }
        }
        return null;
    }

    /**
     * Login using cookies.
     *
     * @param cookieKey secret key
     * @return logged-in user or null when key is wrong or expired
     */
    private AccessUser loginCookies(String cookieKey) {
        Session session = sessions.get(cookieKey);
        // The map is in memory, so long cookies are decoded from their own contents and still work
        // after a restart. The revoked check stops a logged-out long cookie from being decoded
        // again.
        if (session == null && !revokedSessions.containsKey(cookieKey)) {
            session = decryptSession(cookieKey);
        }
        if (session == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        // Rejecting a timestamp in the future means a cookie with a later time (or a clock set
        // back) never passes. The window slides from the last use.
        if (now < session.timestamp || now > session.timestamp + session.maxAge) {
            // Expired, remove
            sessions.remove(cookieKey);
            return null;
        }
        // This refresh is kept only for sessions held in the map. A session decoded from a long
        // cookie is rebuilt on each request from its original timestamp.
        session.timestamp = now;
        return session.accessUser;
    }

    /**
     * Parse BASIC auth header to get username and password.
     *
     * @param authString Basic auth header
     * @return array with two elements (username and password) or empty array when header is not HTTP BASIC auth
     */
    private String[] parseString(String authString) {
        if (!authString.startsWith("Basic ")) {
            return new String[0];
        }
        String basicAuth = authString.substring("Basic ".length());
        // A limit of 2 lets the password contain ':'. With no ':' a single element comes back, and
        // loginBasic rejects it.
        return new String(Base64.decodeBase64(basicAuth.getBytes()), StandardCharsets.UTF_8).split(":", 2);
    }

    /**
     * Authenticate user using basic authentication header or session cookie.
     *
     * @param basicAuth basic authentication header
     * @param sessionCookie session cookie
     * @return logged-in user or null when auth failed
     */
    public AccessUser authenticate(String basicAuth, String sessionCookie) {
        // A cookie takes precedence. If the cookie is present but invalid, the Basic header is not
        // tried.
        if (sessionCookie != null) {
            return loginCookies(sessionCookie);
        }
        if (basicAuth != null) {
            return loginBasic(basicAuth);
        }
        return null;
    }

    /**
     * Remove too old sessions.
     */
    public void clearOldSessions() {
        long now = System.currentTimeMillis();
        Iterator<Session> iterator = sessions.values().iterator();
        while (iterator.hasNext()) {
            Session session = iterator.next();
            if (now < session.timestamp || now > session.timestamp + session.maxAge) {
                // Expired
                iterator.remove();
            }
        }
        // A revoked entry can be dropped after its cookie's own expiry, because the age check in
        // loginCookies then rejects that cookie anyway.
        revokedSessions.values().removeIf(expiry -> now > expiry);
    }

    /**
     * Generate session cookie.
     *
     * @param username username
     * @param password password
     * @param longSession true to create long session, false to create short session
     * @param isTunnel true when session is for communication server
     * @return cookie or null when username/password is wrong
     */
    public HttpCookie generateCookie(String username, String password, boolean longSession, boolean isTunnel) {
        try {
            // Expired sessions are only cleared lazily, once the map holds more than 15 entries.
            if (sessions.size() > 15) {
                clearOldSessions();
            }
            AccessUser user = AccessUserDao.getInstance().getByUsername(username);
            if (user != null && ShaPasswordEncryptor.INSTANCE.matches(password, user.getPassword())) {
                // Generate session
                long now = System.currentTimeMillis();
                String sessionKey;
                if (longSession) {
                    // The long key is the encrypted session payload, so the server can restore it
                    // without stored state.
                    sessionKey = encryptSession(new BigInteger(32, random).toString(36) + ".x."
                            + user.getId() + "." + now + "." + LONG_SESSION_AGE);
                } else {
                    // The short key is a random 264-bit number in base 36. It is only valid while
                    // it is held in the sessions map.
                    sessionKey = new BigInteger(33 * 8, random).add(BigInteger.valueOf(2000000000)).toString(36);
                }
                sessions.put(sessionKey, new Session(user, now, longSession ? LONG_SESSION_AGE : SHORT_SESSION_AGE));
                LOG.trace("User '{}' logged in to web interface", username);
                return new HttpCookie(
                        isTunnel ? TUNNEL_COOKIE_NAME : COOKIE_NAME,
                        sessionKey,
                        longSession ? LONG_COOKIE_AGE : SHORT_COOKIE_AGE);
            }
        } catch (SQLException e) {
            LOG.warn("Can't get user '{}' from database", username, e);
        }
        return null;
    }

    /**
     * Logout user.
     *
     * @param sessionCookie session cookie
     */
    public void logout(String sessionCookie) {
        if (sessionCookie != null) {
            // Remove session
            sessions.remove(sessionCookie);
            Session longSession = decryptSession(sessionCookie);
            if (longSession != null) {
                // Only long cookies are recorded as revoked. Short keys fail to decrypt and are
                // gone once removed from the map.
                revokedSessions.put(sessionCookie, longSession.timestamp + longSession.maxAge);
            }
        }
    }

    private static class Session {
        private final AccessUser accessUser;
        /**
         * Time of last use in milliseconds. It is mutable so that loginCookies can extend the
         * session.
         */
        private long timestamp;
        private final long maxAge;

        private Session(AccessUser accessUser, long timestamp, long maxAge) {
            this.accessUser = accessUser;
            this.timestamp = timestamp;
            this.maxAge = maxAge;
        }
    }

}
