/*
 * Adds and joins a WiFi network from a list of string values. connectToNetwork parses the values
 * into a NetworkConfig and, from a background thread with pauses between steps, posts
 * ConnectionStep runnables to the UI thread. The runnables show toasts and then take one of two
 * routes. Before Android 10 a WifiConfiguration replaces any saved entry with the same SSID and is
 * enabled. From Android 10 a WifiNetworkSuggestion goes either straight to WifiManager or, from
 * Android 11, to the system add-network screen, whose outcome processConnectionResult reports.
 */
package sk.dorvedor.slideshow.network;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.utils.SleepUtils;

/**
 * Removes eventually existing config and add new wifi settings
 */
public class WiFiHelper {

    private static final Logger LOG = LoggerFactory.getLogger(WiFiHelper.class);

    /**
     * Must run on the UI thread because it ends with a toast. Each outcome (added, save failed,
     * add failed) is logged and shown once.
     */
    private static void connectToNetworkOldAndroid(final NetworkConfig nc) {
        final WifiManager wifiManager = (WifiManager) ContextHolder.CONTEXT.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        final WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = convertToQuotedString(nc.ssid);
        wifiConfig.hiddenSSID = nc.hidden;

        // Both WPA and WPA2 protocols and all listed ciphers are allowed so the same config
        // matches either kind of access point.
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN); // WPA2
        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);

        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);

        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);

        // WPA passphrases are stored quoted. Without a password the network is configured as open.
        if (nc.hasPassword()) {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfig.preSharedKey = convertToQuotedString(nc.password);
        } else {
            wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }

        // Old entries for this SSID are removed first so addNetwork does not leave a duplicate.
        removePreviousConfig(wifiManager, wifiConfig.SSID);
        final int netId = wifiManager.addNetwork(wifiConfig);
        String message;
        // addNetwork returns -1 on failure. On success the config is saved, enabled with other
        // networks disabled, and saved again. Either save failing gives the same error text.
        if (netId != -1) {
            if (wifiManager.saveConfiguration()) {
                wifiManager.enableNetwork(netId, true);
                if (wifiManager.saveConfiguration()) {
                    LOG.info("Successfully added WiFi network {}", nc);
                    message = Localization.getString("wifi_added") + ": " + nc.ssid;
                } else {
                    LOG.info("Can't connect to to WiFi network {}, can't save configuration", nc);
                    message = Localization.getString("wifi_error_connecting") + ": " + nc.ssid
                            + " - Can't save configuration";
                }
            } else {
                LOG.info("Can't connect to to WiFi network {}, can't save configuration", nc);
                message = Localization.getString("wifi_error_connecting") + ": " + nc.ssid
                        + " - Can't save configuration";
            }
        } else {
            LOG.info("Can't connect to to WiFi network {}, can't add network", nc);
            message = Localization.getString("wifi_error_connecting") + ": " + nc.ssid + " - Can't add network";
        }
        showToast(message);
    }

    /**
     * Wraps text in double quotes unless it is already quoted, so abc becomes "abc" and "abc"
     * stays as is. Null or empty gives "".
     */
    private static String convertToQuotedString(final String string) {
        if (TextUtils.isEmpty(string)) {
            return "";
        }
        final int lastPos = string.length() - 1;
        if (lastPos < 0 || (string.charAt(0) == '"' && string.charAt(lastPos) == '"')) {
            return string;
        }
        return "\"" + string + "\"";
    }

    /**
     * Suggestion path opens the system dialog for adding networks from Android 11; its outcome
     * arrives through processConnectionResult. On Android 10 the suggestion goes to WifiManager.
     */
    public static void connectWithSuggestions(final NetworkConfig nc) {
        connectToNetworkNewAndroid(nc);
    }

    public static void connectWithLegacyApi(final NetworkConfig nc) {
        connectToNetworkOldAndroid(nc);
    }

    /**
     * A passphrase of 1 to 7 characters ends here; WPA needs at least 8.
     */
    public static void showPasswordTooShortToast(final NetworkConfig nc) {
        showToast(Localization.getString("wifi_error_connecting") + ": " + nc.ssid
                + " - password is too short");
    }

    /**
     * Shows the toast the user of WiFi connection.
     *
     * @param nc the network to connect to
     */
    public static void showConnectingToast(final NetworkConfig nc) {
        Toast.makeText(ContextHolder.CONTEXT, Localization.getString("wifi_connecting") + ": " + nc.ssid,
                Toast.LENGTH_LONG).show();
    }

    // index 1 is SSID, 2 password, from 3 security and optional "hidden" flag
    public static void connectToNetwork(final List<String> values) {
        // values.get(0) is never read, and at least two entries are required or get(1) throws.
        final NetworkConfig nc = new NetworkConfig();
        nc.ssid = values.get(1);
        if (values.size() > 2) {
            nc.password = values.get(2);
            if (values.size() > 3) {
                // remove on the subList also removes the first "hidden" from values itself, so
                // values must be modifiable and the size check below sees the shortened list. For
                // [x, ssid, pw, hidden, WPA3] security becomes WPA3; for [x, ssid, pw, hidden] it
                // stays null.
                nc.hidden = values.subList(3, values.size()).remove("hidden");
            }
            if (values.size() > 3) {
                nc.security = values.get(3);
            }
        }

        // Blocks the calling thread for about 4 to 6 seconds in total, so this must not be called
        // on the UI thread.
        SleepUtils.sleep(2000);
        LOG.info("Connecting to WiFi network {}", nc);

        // A null or empty password is not rejected and leads to an open network; only lengths 1 to
        // 7 are refused.
        if (nc.password != null && nc.password.length() > 0 && nc.password.length() < 8) {
            LOG.warn("WiFi password is too short (length={})", nc.password.length());
            ContextHolder.CONTEXT.runOnUiThread(new ConnectionStep(nc, 0));
        } else {
            ContextHolder.CONTEXT.runOnUiThread(new ConnectionStep(nc, 1));
            SleepUtils.sleep(2000);
            // WifiNetworkSuggestion exists only from Android 10, so older versions take the legacy
            // step 2.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) { // older than Android 10
                ContextHolder.CONTEXT.runOnUiThread(new ConnectionStep(nc, 2));
            } else {
                ContextHolder.CONTEXT.runOnUiThread(new ConnectionStep(nc, 3));
            }
            SleepUtils.sleep(2000);
        }
    }

    private static void connectToNetworkNewAndroid(final NetworkConfig nc) {
        final ArrayList<WifiNetworkSuggestion> suggestions = new ArrayList<>();
        suggestions.add(createSuggestion(nc));
        // Android 10 has no add-network screen, so the suggestion goes to WifiManager directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            addSuggestionsToWifiManager(nc, suggestions);
        } else {
            sendIntent(suggestions);
        }
    }

    private static void addSuggestionsToWifiManager(final NetworkConfig nc,
            final List<WifiNetworkSuggestion> suggestions) {
        final WifiManager wifiManager = (WifiManager) ContextHolder.CONTEXT.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        final int status = wifiManager.addNetworkSuggestions(suggestions);
        LOG.info("WiFi network suggestion finished with code={}", status);
        // A duplicate suggestion counts as added; any other status code is shown raw in the error
        // toast.
        if (status == WifiManager.STATUS_NETWORK_SUGGESTIONS_SUCCESS
                || status == WifiManager.STATUS_NETWORK_SUGGESTIONS_ERROR_ADD_DUPLICATE) {
            showToast(Localization.getString("wifi_added") + ": " + nc.ssid);
        } else {
            showToast(Localization.getString("wifi_error_connecting") + ": " + nc.ssid + " - " + status);
        }
    }

    private static WifiNetworkSuggestion createSuggestion(final NetworkConfig nc) {
        final WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder();
        builder.setSsid(nc.ssid);
        // Only the exact text WPA3, in any case, selects WPA3; any other or missing security value
        // with a password uses WPA2, and no password gives an open suggestion.
        if (nc.hasPassword()) {
            if ("WPA3".equalsIgnoreCase(nc.security)) {
                builder.setWpa3Passphrase(nc.password);
            } else {
                builder.setWpa2Passphrase(nc.password);
            }
        }
        builder.setIsHiddenSsid(nc.hidden);
        return builder.build();
    }

    /**
     * Anything other than RESULT_OK is ignored without a log entry.
     */
    public static void processConnectionResult(final int resultCode, final Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (data != null && data.hasExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST)) {
                final ArrayList<Integer> results = data
                        .getIntegerArrayListExtra(Settings.EXTRA_WIFI_NETWORK_RESULT_LIST);
                // Only the first code is read, matching the single suggestion that sendIntent
                // sends.
                final int result = results.get(0);
                LOG.info("WiFi network connection finished with code={}", result);
                String message;
                switch (result) {
                    case Settings.ADD_WIFI_RESULT_ADD_OR_UPDATE_FAILED:
                        message = Localization.getString("wifi_error_connecting") + " - ADD_OR_UPDATE_FAILED";
                        break;
                    case Settings.ADD_WIFI_RESULT_ALREADY_EXISTS:
                        message = Localization.getString("wifi_added");
                        break;
                    case Settings.ADD_WIFI_RESULT_SUCCESS:
                        message = Localization.getString("wifi_added");
                        break;
                    // Unknown result codes produce no toast.
                    default:
                        return;
                }
                showToast(message);
            } else {
                LOG.info("User refused to add WiFi");
            }
        }
    }

    /**
     * getConfiguredNetworks can return null, which is treated as no saved networks. Every entry
     * whose SSID equals the quoted name is removed, not just the first.
     */
    private static void removePreviousConfig(final WifiManager wifiManager, final String quotedSSID) {
        final List<WifiConfiguration> previousConfig = wifiManager.getConfiguredNetworks();
        if (previousConfig != null) {
            for (final WifiConfiguration existingConfig : previousConfig) {
                if (quotedSSID.equals(existingConfig.SSID)) {
                    wifiManager.removeNetwork(existingConfig.networkId);
                }
            }
        }
    }

    private static void sendIntent(final ArrayList<WifiNetworkSuggestion> suggestions) {
        final Intent intent = new Intent(Settings.ACTION_WIFI_ADD_NETWORKS);
        final Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(Settings.EXTRA_WIFI_NETWORK_LIST, suggestions);
        intent.putExtras(bundle);
        try {
            // Needs CONTEXT to be an Activity. The outcome comes back through its result callback,
            // and any failure to start, such as a missing settings screen, becomes an error toast.
            ContextHolder.CONTEXT.startActivityForResult(intent, 13);
        } catch (final Exception ex) { // handle any unexpected exception
            LOG.info("Can't connect to to WiFi network", ex);
            showToast(Localization.getString("wifi_error_connecting") + " - " + ex);
        }
    }

    private static void showToast(final String message) {
        Toast.makeText(ContextHolder.CONTEXT, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Filled only by connectToNetwork, since the constructor is private; the outer class reads the
     * private fields directly.
     */
    static class NetworkConfig {

        private boolean hidden;
        private String password;
        private String security;
        private String ssid;

        private NetworkConfig() {
        }

        public boolean hasPassword() {
            return password != null && !password.isEmpty();
        }

        /**
         * Leaves out the password and reports only whether one is set, because this text goes to
         * the log.
         */
        @Override
        public String toString() {
            return "{"
                    + "ssid='" + ssid + '\''
                    + ", hidden=" + hidden
                    + ", hasPassword='" + hasPassword() + '\''
                    + '}';
        }
    }
}
