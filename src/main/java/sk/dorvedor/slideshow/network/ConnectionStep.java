/*
 * Runnable that carries one WiFi connection step onto the UI thread: connectToNetwork builds one
 * per step and posts it with runOnUiThread, and run dispatches on the action code to the matching
 * WiFiHelper method.
 */
package sk.dorvedor.slideshow.network;

public final class ConnectionStep implements Runnable {

    public final int action;
    public final WiFiHelper.NetworkConfig config;

    public ConnectionStep(final WiFiHelper.NetworkConfig config, final int action) {
        this.action = action;
        this.config = config;
    }

    @Override
    public final void run() {
        // Codes 0 and 1 show toasts, 2 uses the legacy WifiConfiguration path, and any other
        // value, 3 in practice, uses the suggestion path.
        switch (action) {
            case 0:
                WiFiHelper.showPasswordTooShortToast(config);
                break;
            case 1:
                WiFiHelper.showConnectingToast(config);
                break;
            case 2:
                WiFiHelper.connectWithLegacyApi(config);
                break;
            default:
                WiFiHelper.connectWithSuggestions(config);
                break;
        }

    }
}
