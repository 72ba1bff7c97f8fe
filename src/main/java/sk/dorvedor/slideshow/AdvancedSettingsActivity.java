/*
 * Shows the app's own web-based settings panel, served by the embedded HTTP server on the loopback
 * address, inside a fullscreen WebView that keeps the screen on. onCreate configures the WebView,
 * answers the server's HTTP authentication challenge itself and wires a button that closes the
 * activity. onResume restarts the whole process when localization has not been initialized, since
 * the button label and the rest of the app rely on it.
 */
package sk.dorvedor.slideshow;

import android.app.Activity;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.jakewharton.processphoenix.ProcessPhoenix;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.localization.Localization;

/**
 * Activity showing an advanced settings panel contained in a WebView that is
 * accessed from inside the app itself (http://127.0.0.1).
 */
public class AdvancedSettingsActivity extends Activity {
    private static final Logger LOG = LoggerFactory.getLogger(AdvancedSettingsActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_settings);

        // Fullscreen and keeps the screen on
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );

        WebView webView = findViewById(R.id.advancedSettingsWebView);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setUserAgentString(BuildInfo.USER_AGENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setSavePassword(false);
        webView.setWebViewClient(new WebViewClient() {
            // We know the credentials
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                if (realm.equals("Slideshow") && host.startsWith("127.0.0.1")) {
                    handler.proceed("admin", "admin");
                }
            }
        });
        // The port is read from HttpServer each time the activity is created, so the URL follows
        // whatever internal port it reports.
        webView.loadUrl("http://127.0.0.1:" + HttpServer.getInternalHttpPort());

        Button backToPlayingButton = findViewById(R.id.advancedSettingsButton);
        // Without a loaded language the button keeps the text set in the layout.
        if (Localization.getLanguage() != null) {
            backToPlayingButton.setText(Localization.getString("back_to_playing"));
        }
        backToPlayingButton.setOnClickListener(v -> finish());

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, not only on creation, so coming back to this activity while the
        // language is still unset also restarts the process.
        if (Localization.getLanguage() == null) {
            LOG.debug("Not initialized, restarting");
            ProcessPhoenix.triggerRebirth(this);
        }
    }
}
