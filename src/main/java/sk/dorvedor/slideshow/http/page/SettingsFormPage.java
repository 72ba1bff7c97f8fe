package sk.dorvedor.slideshow.http.page;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.SelectItem;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.settings.SystemSettings;
import sk.dorvedor.slideshow.settings.UserSettings;
import sk.dorvedor.slideshow.utils.Couple;

/**
 * Device settings: every {@link UserSettings} value, labelled by the localization key of its
 * lower-case name (help text from the key + "_help"); an empty field means the default value.
 * Also the HTTPS certificate: a PKCS12 file uploaded as "certificate" (form posted to
 * /certificate) replaces the device certificate.
 */
public class SettingsFormPage extends AbstractFormPage {

    public SettingsFormPage(final NanoHTTPD.Method method, final Map<String, String> params, final Map<String, String> files) {
        super(method, params, files);
    }

    /**
     * @return value of the constant in the form and in the settings file
     */
    public static String formatEnum(final Enum<?> value) {
        // Enum.valueOf in parseValue turns this name back into the constant, so the form value
        // round-trips.
        return value.name();
    }

    /**
     * @return localization key of the constant: its description for a {@link SelectItem}, else its name
     */
    public static String describeEnum(final Enum<?> value) {
        return value instanceof SelectItem ? ((SelectItem) value).getDesc() : value.name();
    }

    /**
     * @return localized label of the constant
     */
    public static String labelEnum(final Enum<?> value) {
        return Localization.getString(describeEnum(value));
    }

    /**
     * @return form value and label of the constant
     */
    public static Couple<String, String> mapEnum(final Enum<?> value) {
        return new Couple<>(formatEnum(value), labelEnum(value));
    }

    @Override
    protected String getPageHeader() {
        return Localization.getString("device_settings");
    }

    @Override
    protected void process() {
        // The certificate form is multipart and posts a file; any other POST is the settings form.
        if (isPost() && files != null && files.containsKey("certificate")) {
            processCertificate();
        } else if (isPost()) {
            processSettings();
        }
        // Fields missing from the request show the current value, so a GET and the certificate
        // form show saved settings, while a failed settings post keeps what was typed.
        for (UserSettings setting : UserSettings.values()) {
            if (!params.containsKey(setting.name())) {
                params.put(setting.name(), setting.getValue());
            }
        }
    }

    private void processSettings() {
        // Every value is parsed before any is set, so one bad field leaves all settings unchanged.
        final Map<UserSettings, Object> values = new LinkedHashMap<>();
        for (UserSettings setting : UserSettings.values()) {
            final String value = params.get(setting.name());
            if (value != null) {
                try {
                    values.put(setting, parseValue(setting, value));
                } catch (IllegalArgumentException e) {
                    addError(setting.name(), Localization.getString(
                            e instanceof NumberFormatException ? "number_bad_format" : "error_processing"));
                }
            }
        }
        if (hasAnyErrors()) {
            return;
        }
        for (Map.Entry<UserSettings, Object> entry : values.entrySet()) {
            entry.getKey().setValue(entry.getValue());
        }
        try {
            UserSettings.save();
            resultMessage = Localization.getString("settings_saved");
        } catch (IOException e) {
            LOG.error("Can't save settings", e);
            addError(ROOT_ERROR, Localization.getString("settings_saving_error"));
        }
    }

    /**
     * @return typed value of the text from the form, null (the default) for an empty text
     * @throws IllegalArgumentException if the text is not a value of the setting's type
     */
    @SuppressWarnings("unchecked")
    private static Object parseValue(final UserSettings setting, final String value) {
        // The raw type lets Enum.valueOf take the setting's type, hence the suppressed unchecked
        // warning.
        final Class type = setting.getType();
        if (type == Boolean.class) {
            // Tested before the empty check, so a boolean is never null; any text but "true" (in
            // any case) gives false.
            return Boolean.valueOf(value);
        } else if (value.isEmpty()) {
            // An empty field stores null, the setting's default.
            return null;
        } else if (type == Integer.class) {
            return Integer.valueOf(value);
        } else if (type.isEnum()) {
            return Enum.valueOf(type, value);
        }
        return value;
    }

    private void processCertificate() {
        // Removed so the password is never written back into the form.
        final String password = params.remove("certificatePassword");
        // A missing password opens the file with an empty one.
        final char[] passwordChars = password == null ? new char[0] : password.toCharArray();
        final File uploaded = new File(files.get("certificate"));
        try {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(uploaded)) {
                keyStore.load(in, passwordChars);
            }
            boolean hasKey = false;
            // A file with only certificates loads without error, but HTTPS needs a private key.
            for (String alias : Collections.list(keyStore.aliases())) {
                hasKey |= keyStore.isKeyEntry(alias);
            }
            if (!hasKey) {
                throw new KeyStoreException("No private key in the file");
            }
            // Copied only after the file opened with the password and holds a key, so a bad upload
            // keeps the current certificate.
            FileUtils.copyFile(uploaded, new File(FileConstants.CERTIFICATE_FILE));
            // Stored so the certificate can be opened again later, as appendCertificateInfo does.
            SystemSettings.setHttpsCertPassword(new String(passwordChars));
            resultMessage = Localization.getString("https_certificate_saved");
        } catch (IOException | GeneralSecurityException e) {
            LOG.warn("Uploaded HTTPS certificate can't be used", e);
            addError("certificate", Localization.getString("https_certificate_invalid") + ": " + escapeHTML(e.getMessage()));
        }
    }

    @Override
    protected void writePage(final StringBuilder sb) {
        sb.append("<form method='post' action='/settings'><table>");
        for (UserSettings setting : UserSettings.values()) {
            final String id = setting.name();
            final String key = id.toLowerCase(Locale.US);
            final String label = Localization.getString(key);
            // A missing text comes back as the key itself, which means no help is shown.
            final String help = Localization.getString(key + "_help").equals(key + "_help")
                    ? null : Localization.getString(key + "_help");
            final Class<?> type = setting.getType();
            if (type == Boolean.class) {
                writeCheckboxTableLine(sb, id, label, help);
            } else if (type.isEnum()) {
                writeSelectTableLine(sb, id, type, label, help);
            } else {
                writeFormTableLine(sb, id, type == Integer.class ? "number" : "text", label, help);
            }
        }
        sb.append("</table><input type='submit' class='button' value='").append(Localization.getString("save")).append("'/></form>");

        sb.append("<h3>").append(Localization.getString("https_certificate")).append("</h3><p>");
        // The HTTPS address is shown only when an internal HTTPS port is set.
        if (HttpServer.getInternalHttpsPort() > 0) {
            sb.append("https://").append(PlatformDependentFactory.getNetworkInfo().getIpAddress())
                    .append(HttpServer.getActualHttpsPort()).append("<br>");
        }
        appendCertificateInfo(sb);
        sb.append("</p><form method='post' action='/certificate' enctype='multipart/form-data'><table>");
        // The type value closes the attribute early so the input also gets an accept list of .p12
        // and .pfx.
        writeFormTableLine(sb, "certificate", "file' accept='.p12,.pfx", Localization.getString("https_certificate_file"));
        writeFormTableLine(sb, "certificatePassword", "password", Localization.getString("password"));
        sb.append("</table><input type='submit' class='button' value='").append(Localization.getString("upload")).append("'/></form>");
    }

    private void writeSelectTableLine(final StringBuilder sb, final String id, final Class<?> type, final String label,
                                      final String help) {
        // The empty first option posts an empty text, which parseValue turns into the default.
        sb.append("<tr><td>").append(label).append(": </td><td><select name='").append(id).append("' id='").append(id)
                .append("'><option value=''></option>");
        for (Object constant : type.getEnumConstants()) {
            final Couple<String, String> option = mapEnum((Enum<?>) constant);
            sb.append("<option value='").append(option.getFirst()).append("'")
                    .append(option.getFirst().equals(params.get(id)) ? " selected" : "").append(">")
                    .append(escapeHTML(option.getSecond())).append("</option>");
        }
        sb.append("</select> ");
        if (help != null) {
            appendHelp(sb, help);
        }
        sb.append(getError(id)).append("</td></tr>");
    }

    /**
     * Writes subject, expiry and SHA-256 fingerprint of the device certificate.
     */
    private static void appendCertificateInfo(final StringBuilder sb) {
        // Opened with the password stored by the upload; null means an empty one.
        final String password = SystemSettings.getHttpsCertPassword();
        try (InputStream in = new FileInputStream(FileConstants.CERTIFICATE_FILE)) {
            final KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, password == null ? new char[0] : password.toCharArray());
            // Only the first X.509 certificate is described.
            for (String alias : Collections.list(keyStore.aliases())) {
                final Certificate certificate = keyStore.getCertificate(alias);
                if (certificate instanceof X509Certificate) {
                    final X509Certificate x509 = (X509Certificate) certificate;
                    sb.append(escapeHTML(x509.getSubjectX500Principal().getName())).append("<br>")
                            .append(Localization.getString("https_certificate_valid_until")).append(": ")
                            .append(x509.getNotAfter()).append("<br>SHA-256: ")
                            .append(DigestUtils.sha256Hex(x509.getEncoded()).toUpperCase(Locale.US));
                    return;
                }
            }
        } catch (IOException | GeneralSecurityException e) {
            LOG.warn("Can't read the HTTPS certificate", e);
        }
        // Reached when the file is missing or unreadable or holds no X.509 certificate.
        sb.append(Localization.getString("https_certificate_missing"));
    }
}
