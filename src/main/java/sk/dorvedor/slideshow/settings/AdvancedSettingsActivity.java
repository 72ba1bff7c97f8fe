package sk.dorvedor.slideshow.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.jakewharton.processphoenix.ProcessPhoenix;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.R;
import sk.dorvedor.slideshow.http.HttpServer;
import sk.dorvedor.slideshow.localization.Localization;

import listeners.SettingsClickListener;
import text.TextHelpers;

/**
 * Advanced settings in separate screen
 */
public class AdvancedSettingsActivity extends AppCompatActivity {
    private static final Logger LOG = LoggerFactory.getLogger(AdvancedSettingsActivity.class);

    /**
     * The WebView holding the page; both the auth client and processPasswordDialog reload it.
     */
    private WebView webView;
    /**
     * Counts challenges answered with the current credentials since the last dialog; resetting it
     * to 0 when the dialog opens allows at most two proceed calls per set of credentials.
     */
    private int numRequests;
    /**
     * True until the first matching auth challenge, which is answered only by a plain reload.
     */
    private boolean firstTime = true;
    /**
     * Credentials handed to the challenge handler; they start as these defaults and are replaced
     * by whatever the dialog's login button submits.
     */
    private String username = "admin";
    private String password = "admin";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_settings);

        final Window window = getWindow();
        // Full screen, laid out over the whole display, with the screen kept on while this
        // activity is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        webView = findViewById(R.id.advancedSettingsWebView);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setUserAgentString(BuildInfo.USER_AGENT);
        webView.getSettings().setJavaScriptEnabled(true);
        // Keeps the WebView from offering to store typed passwords.
        webView.getSettings().setSavePassword(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                if (realm.equals("Slideshow") && host.startsWith("127.0.0.1")) {
                    // Trace: challenge 1 reloads; challenges 2 and 3 proceed with the stored
                    // credentials, raising numRequests to 1 then 2; challenge 4 resets it to 0 and
                    // opens the dialog; after login, the next challenge proceeds with the new
                    // credentials.
                    if (firstTime) {
                        // Ignore first attempt, just reload the page
                        firstTime = false;
                        // The handler is left unanswered here; the page is loaded again, this time
                        // without the custom header.
                        webView.loadUrl(
                                TextHelpers.newBuilderFromString("http://127.0.0.1:")
                                        .append(HttpServer.getInternalHttpPort())
                                        .toString());
                    } else if (numRequests >= 2) {
                        // Too much login attempts, show dialog
                        numRequests = 0;
                        showPasswordDialog();
                    } else {
                        numRequests++;
                        handler.proceed(username, password);
                    }
                }
            }
        });

        // Let's show the settings
        final Map<String, String> requestHeaders = new HashMap<>();
        // Only this first request carries this Authorization value; every later load sends no
        // extra headers.
        requestHeaders.put("Authorization", "CLEAR");
        webView.loadUrl(
                TextHelpers.newBuilderFromString("http://127.0.0.1:")
                        .append(HttpServer.getInternalHttpPort())
                        .toString(), requestHeaders);

        final Button backButton = findViewById(R.id.advancedSettingsButton);
        // Localized texts are applied only once a language is set; otherwise the layout's own
        // texts stay.
        if (Localization.getLanguage() != null) {
            backButton.setText(Localization.getString("back_to_playing"));
            setTitle(getText(R.string.app_name) + " - " + Localization.getString("advanced_settings"));
        }

        backButton.setOnClickListener(new SettingsClickListener(this, 0));
    }

    /**
     * Triggered by click on button
     *
     * @param activity activity
     * @param view     view
     */
    public static void onBackClick(final AdvancedSettingsActivity activity, final View view) {
        // finishActivity(0) closes any activity this one started with request code 0, then finish
        // closes this screen.
        activity.finishActivity(0);
        activity.finish();
    }

    /**
     * Triggered when dialog was cancelled
     *
     * @param activity activity
     * @param dialog   dialog
     * @param which    button
     */
    public static void onPasswordDialogCancel(final AdvancedSettingsActivity activity,
                                              final DialogInterface dialog,
                                              final int which) {
        // Uses the same close sequence as onBackClick.
        activity.finishActivity(0);
        activity.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A null language means localization was never set up in this process; ProcessPhoenix then
        // restarts the app process.
        if (Localization.getLanguage() == null) {
            LOG.debug("Not initialized, restarting");
            ProcessPhoenix.triggerRebirth(this);
        }
    }

    /**
     * The credentials are stored before the reload, so the challenge the reload triggers is
     * answered with them; numRequests was already reset when the dialog opened.
     */
    private void processPasswordDialog(String username, String password) {
        this.username = username;
        this.password = password;

        webView.loadUrl(
                TextHelpers.newBuilderFromString("http://127.0.0.1:")
                        .append(HttpServer.getInternalHttpPort())
                        .toString());
    }

    /**
     * Shows dialog with login credentials
     */
    public void showPasswordDialog() {
        // Just a layout for both fields
        final LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // One params object with pixel margins is shared by both fields.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.setMargins(15, 5, 15, 5);

        // Insert username EditText
        final EditText username = new EditText(this);
        username.setSingleLine();
        username.setHint(Localization.getString("username"));
        username.setLayoutParams(layoutParams);
        linearLayout.addView(username, layoutParams);

        // Insert password EditText
        final EditText password = new EditText(this);
        password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Masks the typed characters on screen.
        password.setTransformationMethod(new PasswordTransformationMethod());
        password.setHint(Localization.getString("password"));
        linearLayout.addView(password, layoutParams);

        final AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(Localization.getString("screen_login_required"));
        alert.setMessage(Localization.getString("screen_login_required_help"));
        alert.setView(linearLayout);
        alert.setPositiveButton(Localization.getString("login"),
                (dialog, whichButton) -> processPasswordDialog(username.getText().toString(), password.getText().toString()));
        alert.setNegativeButton(Localization.getString("cancel"),
                new ClickDispatcher(this, 1));
        final AlertDialog dialog = alert.create();
        // show returns at once; the outcome arrives only through the button callbacks.
        dialog.show();
    }
}
