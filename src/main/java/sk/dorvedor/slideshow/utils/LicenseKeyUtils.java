package sk.dorvedor.slideshow.utils;

import sk.dorvedor.slideshow.settings.SystemSettings;

/**
 * The licence key rule: the drawer's licence dialog (DrawerItemClickListener.checkLicenseKey)
 * applies it to an entered key, GuiCreator to the stored one.
 */
public final class LicenseKeyUtils {

    private LicenseKeyUtils() {
    }

    /**
     * @return true if a licence key is stored and it belongs to this device
     */
    public static boolean isStoredLicenceKeyValid() {
        return isValid(SystemSettings.getLicenseKey(), FileUtils2.getProcessedDeviceId());
    }

    /**
     * Every second character of the key, from the first, must spell "L" followed by every second
     * character of the device id, each shifted by one.
     */
    public static boolean isValid(final String licenseKey, final String id) {
        if (licenseKey == null || id == null) {
            return false;
        }
        String shouldBe = "L";
        // Example: for id "0Z3", '0' becomes '9' and '3' becomes '2'; 'Z' sits at an odd index and
        // is skipped. So shouldBe is "L92".
        for (int i = 0; i < id.length(); i += 2) {
            char c = id.charAt(i);
            if (c == '0') {
                c = '9';
            } else if (c >= 49 && c <= 57) {
                c = (char) ((int) c - 1);
            } else if (c == 'Z') {
                c = 'A';
            } else {
                c = (char) ((int) c + 1);
            }
            shouldBe += c;
        }

        String entered = "";
        // Characters at odd positions of the key are ignored. An empty id accepts only keys
        // spelling "L".
        for (int i = 0; i < licenseKey.length(); i += 2) {
            entered += licenseKey.charAt(i);
        }
        return entered.equals(shouldBe);
    }
}
