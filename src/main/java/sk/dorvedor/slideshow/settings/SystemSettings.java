/*
 * Static getters and setters for fixed keys such as build number, passwords, license key, private
 * key and imported config hash. They all go through the single shared SettingsHelper. Getters
 * return null when a key is absent. Setters write the value and save the whole file at once; a
 * save failure is rethrown as a RuntimeException. The build number and config hash setters save
 * only when the value actually changed.
 */
package sk.dorvedor.slideshow.settings;

import java.util.Objects;

/**
 * Provides methods for retrieving or saving values from/into the settings file
 */
public class SystemSettings {
    /**
     * Requesting the instance here loads the settings file when this class is first used.
     */
    private final static SettingsHelper helper = SettingsHelper.getInstance();

    public static String getBuildNumber() {
        return helper.getString("build_number", null);
    }

    public static String getHttpsCertPassword() {
        return helper.getString("https_cert_password", null);
    }

    public static String getImportedConfigHash() {
        return helper.getString("imported_config_hash", null);
    }

    public static String getInternalPassword() {
        return helper.getString("internal_password", null);
    }

    public static String getLicenseKey() {
        return helper.getString("license_key", null);
    }

    public static String getPrivateKey() {
        return helper.getString("private_key", null);
    }

    public static void setBuildNumber(String buildNumber) {
        String DbKey = "build_number";
        String str = helper.setProperty(DbKey, buildNumber);
        // Saves only when the previous value differs: setting "12" when "12" is already stored
        // writes nothing.
        if (!Objects.equals(str, buildNumber)) {
            try {
                helper.save();
            } catch (Exception e) {
                throw new RuntimeException("Can't save settings", e);
            }
        }
    }

    public static void setHttpsCertPassword(String value) {
        String DbKey = "https_cert_password";
        // This setter and the three below save on every call, even when the value is unchanged.
        helper.setProperty(DbKey, value);
        try {
            helper.save();
        } catch (Exception e) {
            throw new RuntimeException("Can't save settings", e);
        }
    }

    public static void setImportedConfigHash(String configHash) {
        String DbKey = "imported_config_hash";
        // Null removes the key instead of storing it. Removing a key that is already absent
        // returns null, which equals the new null, so no save happens.
        String str = configHash == null ? helper.removeProperty(DbKey) : helper.setProperty(DbKey, configHash);
        if (!Objects.equals(str, configHash)) {
            try {
                helper.save();
            } catch (Exception e) {
                throw new RuntimeException("Can't save settings", e);
            }
        }
    }

    public static void setInternalPassword(String value) {
        String DbKey = "internal_password";
        helper.setProperty(DbKey, value);
        try {
            helper.save();
        } catch (Exception e) {
            throw new RuntimeException("Can't save settings", e);
        }
    }

    public static void setLicenseKey(String value) {
        String DbKey = "license_key";
        helper.setProperty(DbKey, value);
        try {
            helper.save();
        } catch (Exception e) {
            throw new RuntimeException("Can't save settings", e);
        }
    }

    public static void setPrivateKey(String value) {
        String DbKey = "private_key";
        helper.setProperty(DbKey, value);
        try {
            helper.save();
        } catch (Exception e) {
            throw new RuntimeException("Can't save settings", e);
        }
    }

}
