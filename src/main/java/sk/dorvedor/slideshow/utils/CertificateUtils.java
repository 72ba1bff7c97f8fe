package sk.dorvedor.slideshow.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.settings.SystemSettings;

/**
 * The certificate of the HTTPS server: an RSA key with a self-signed certificate (CN=Slideshow,
 * valid 10 years) under the alias {@value #ALIAS} in a PKCS12 key store at
 * {@link FileConstants#CERTIFICATE_FILE}, protected by a random password kept in
 * {@link SystemSettings#getHttpsCertPassword()}.
 */
public class CertificateUtils {

    private static final Logger LOG = LoggerFactory.getLogger(CertificateUtils.class);

    public static final String ALIAS = "slideshow";
    public static final String KEY_STORE_TYPE = "PKCS12";

    /**
     * DER contents of the object identifiers sha256WithRSAEncryption (1.2.840.113549.1.1.11) and
     * commonName (2.5.4.3).
     */
    private static final byte[] SHA256_WITH_RSA = {0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D, 0x01, 0x01, 0x0B};
    private static final byte[] COMMON_NAME = {0x55, 0x04, 0x03};

    private static final SecureRandom RANDOM = new SecureRandom();

    private CertificateUtils() {
    }

    /**
     * @return true if the key store opens with the stored password and holds a key with a
     *         certificate that is valid now
     */
    public static boolean checkCertificate() {
        String password = SystemSettings.getHttpsCertPassword();
        File file = new File(FileConstants.CERTIFICATE_FILE);
        // Without a password or a file, there is nothing to check.
        if (password == null || !file.isFile()) {
            return false;
        }
        try (InputStream in = new FileInputStream(file)) {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            // A wrong password makes load throw, which counts as unusable below.
            keyStore.load(in, password.toCharArray());
            Certificate certificate = keyStore.getCertificate(ALIAS);
            if (!keyStore.isKeyEntry(ALIAS) || !(certificate instanceof X509Certificate)) {
                return false;
            }
            ((X509Certificate) certificate).checkValidity();
            return true;
        } catch (IOException | GeneralSecurityException ex) {
            LOG.warn("HTTPS certificate can't be used: {}", ex.toString());
            return false;
        }
    }

    /**
     * Makes a new key and certificate, writes the key store and stores its new password. Failures
     * are logged; HTTPS then stays unavailable.
     */
    public static void generateCertificate() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            Certificate certificate = createSelfSignedCertificate(keyPair);

            // 130 random bits in base 32 give at most 26 characters.
            String password = new BigInteger(130, RANDOM).toString(32);
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE_TYPE);
            // An empty store must be initialised with load before entries can be set.
            keyStore.load(null, null);
            // The key entry uses the same password as the store.
            keyStore.setKeyEntry(ALIAS, keyPair.getPrivate(), password.toCharArray(), new Certificate[]{certificate});
            File file = new File(FileConstants.CERTIFICATE_FILE);
            FileUtils.forceMkdirParent(file);
            try (OutputStream out = new FileOutputStream(file)) {
                keyStore.store(out, password.toCharArray());
            }
            // Saved only after the file was written, so a failed write leaves the stored password
            // as it was.
            SystemSettings.setHttpsCertPassword(password);
            LOG.info("Generated HTTPS certificate {}", FileConstants.CERTIFICATE_FILE);
        } catch (IOException | GeneralSecurityException ex) {
            LOG.error("Can't generate HTTPS certificate", ex);
        }
    }

    /**
     * Builds an X.509 v3 certificate in DER (RFC 5280) signed by its own key, as neither Android
     * nor the libraries offer a public certificate builder.
     */
    private static Certificate createSelfSignedCertificate(final KeyPair keyPair) throws GeneralSecurityException {
        // AlgorithmIdentifier: the OID followed by an explicit NULL parameter (05 00).
        byte[] algorithm = der(0x30, der(0x06, SHA256_WITH_RSA), new byte[]{0x05, 0x00});
        // Name: a SEQUENCE holding one SET with the commonName attribute as a UTF8String (tag
        // 0x0C).
        byte[] name = der(0x30, der(0x31, der(0x30, der(0x06, COMMON_NAME),
                der(0x0C, "Slideshow".getBytes(StandardCharsets.UTF_8)))));
        Calendar notAfter = Calendar.getInstance();
        notAfter.add(Calendar.YEAR, 10);
        // From a day back, so a clock a little behind does not reject the certificate.
        byte[] validity = der(0x30, time(new Date(System.currentTimeMillis() - 24 * 3600 * 1000L)), time(notAfter.getTime()));
        // Version [0] holding 2 marks v3. The serial is 63 random bits plus one, so it is positive
        // and nonzero. Issuer and subject are the same name. The public key's encoding is already
        // a SubjectPublicKeyInfo.
        byte[] tbs = der(0x30,
                der(0xA0, der(0x02, new byte[]{2})),
                der(0x02, new BigInteger(63, RANDOM).add(BigInteger.ONE).toByteArray()),
                algorithm, name, validity, name,
                keyPair.getPublic().getEncoded());

        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(keyPair.getPrivate());
        signature.update(tbs);
        // A bit string starts with the count of unused bits.
        byte[] signatureBits = concat(new byte[]{0}, signature.sign());
        // The outer algorithm must equal the one inside tbs.
        byte[] certificate = der(0x30, tbs, algorithm, der(0x03, signatureBits));
        // Parsing the bytes back rejects a malformed encoding and yields a platform Certificate.
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(certificate));
    }

    /**
     * UTCTime up to 2049, GeneralizedTime from 2050, as RFC 5280 demands.
     */
    private static byte[] time(final Date date) {
        // The calendar is in UTC, so the 2050 boundary is judged in UTC.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);
        boolean utcTime = calendar.get(Calendar.YEAR) < 2050;
        // UTCTime has 13 characters and GeneralizedTime 15; Locale.US keeps the digits ASCII.
        SimpleDateFormat format = new SimpleDateFormat(utcTime ? "yyMMddHHmmss'Z'" : "yyyyMMddHHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Tag 0x17 is UTCTime and 0x18 is GeneralizedTime.
        return der(utcTime ? 0x17 : 0x18, format.format(date).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Encodes one DER element: tag, length, then the given parts as content.
     */
    private static byte[] der(final int tag, final byte[]... parts) {
        byte[] content = concat(parts);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        // Short form: a single length byte below 128.
        if (content.length < 0x80) {
            out.write(content.length);
        } else {
            byte[] length = BigInteger.valueOf(content.length).toByteArray();
            // toByteArray adds a sign byte when the top bit is set: 200 gives 00 C8, so the length
            // is written as 81 C8, while 300 gives 82 01 2C.
            int start = length[0] == 0 ? 1 : 0;
            out.write(0x80 | (length.length - start));
            out.write(length, start, length.length - start);
        }
        out.write(content, 0, content.length);
        return out.toByteArray();
    }

    private static byte[] concat(final byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
