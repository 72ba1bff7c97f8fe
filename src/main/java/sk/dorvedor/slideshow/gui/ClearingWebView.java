package sk.dorvedor.slideshow.gui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.JavaScriptApi;
import sk.dorvedor.slideshow.settings.UserSettings;

/**
 * Web view of a panel for URL and HTML items. It clears itself when hidden (loads a blank page,
 * which also stops the page's scripts and sounds), so the next item never shows the previous page.
 * With WEB_VIEW_ALLOW_LOCAL_API the pages get the {@link JavaScriptApi} as {@code window.slideshow}.
 */
public class ClearingWebView extends WebView {

    private static final Logger LOG = LoggerFactory.getLogger(ClearingWebView.class);
    /**
     * Name of the JavaScript API object in the pages.
     */
    private static final String JAVASCRIPT_API_NAME = "slideshow";
    private static final String BLANK_PAGE = "about:blank";

    /**
     * Static and volatile: it can be set from any thread and is read by whichever web view loads
     * next.
     */
    private static volatile boolean clearCacheRequested;

    private final PlaylistPanel playlistPanel;
    private final Paint progressPaint = new Paint();
    private boolean disableWebSecurity;
    private int playId = -1;
    private boolean reportErrors;
    private String javascriptCode;
    private List<String> allowedDomains;
    private boolean showProgressBar;
    /**
     * 100 means loaded, so no bar is drawn before the first page.
     */
    private int progress = 100;

    public ClearingWebView(Context context, PlaylistPanel playlistPanel) {
        super(context);
        this.playlistPanel = playlistPanel;
        progressPaint.setColor(Color.argb(200, 51, 153, 255));
    }

    /**
     * The cache of every web view is cleared before its next page (for example after new content
     * was uploaded).
     */
    public static void requestClearCache() {
        clearCacheRequested = true;
    }

    /**
     * Empty answer to a CORS pre-flight (OPTIONS) request that allows everything; used when web
     * security is disabled.
     */
    public static WebResourceResponse getOptionsResponse() {
        // Max-Age 3600 lets the answer be reused for one hour. The reply has status 200 and an
        // empty body.
        Map<String, String> headers = new HashMap<>();
        headers.put("Access-Control-Allow-Origin", "*");
        headers.put("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
        headers.put("Access-Control-Allow-Headers", "*");
        headers.put("Access-Control-Max-Age", "3600");
        return new WebResourceResponse("text/plain", "UTF-8", 200, "OK", headers, new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Sets up settings and clients; call once after the view was added to its layout.
     */
    public void init() {
        disableWebSecurity = UserSettings.WEB_VIEW_DISABLE_SECURITY.getBoolean();
        WebSettings settings = getSettings();
        // Appends to the default user agent instead of replacing it.
        settings.setUserAgentString(settings.getUserAgentString() + BuildInfo.USER_AGENT_SUFFIX);
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setSaveFormData(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        // Cross-origin file access and mixed content are opened only with
        // WEB_VIEW_DISABLE_SECURITY.
        if (disableWebSecurity) {
            settings.setAllowFileAccessFromFileURLs(true);
            settings.setAllowUniversalAccessFromFileURLs(true);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (UserSettings.WEB_VIEW_ALLOW_LOCAL_API.getBoolean()) {
            addJavascriptInterface(new JavaScriptApi(), JAVASCRIPT_API_NAME);
        }
        // Transparent, so the panel behind shows where the page has no background.
        setBackgroundColor(Color.TRANSPARENT);
        setWebViewClient(new Client());
        setWebChromeClient(new ChromeClient());
    }

    /**
     * Shows HTML content.
     *
     * @param baseUrl         base for relative links; a plain path is taken as a file
     * @param playId          play id of the item
     * @param showProgressBar whether a loading bar is drawn at the top
     */
    public void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, int playId,
            boolean showProgressBar) {
        // HTML items never report errors, run no script and have no domain limit.
        prepareItem(playId, false, null, null, null, showProgressBar);
        String base = baseUrl != null && baseUrl.startsWith("/") ? "file://" + baseUrl : baseUrl;
        super.loadDataWithBaseURL(base, data, mimeType, encoding, null);
    }

    /**
     * Shows a web page.
     *
     * @param playId          play id of the item; a failed page interrupts it when reportErrors is set
     * @param javascriptCode  script run after each loaded page, or null
     * @param allowedDomains  domains the page may navigate to (with their subdomains); null or empty
     *                        allows all
     * @param zoom            initial scale in percent, null for the WEB_VIEW_ZOOM setting (0 = automatic)
     */
    public void loadUrl(String url, int playId, boolean reportErrors, String javascriptCode, List<String> allowedDomains,
            Integer zoom, boolean showProgressBar) {
        prepareItem(playId, reportErrors, javascriptCode, allowedDomains, zoom, showProgressBar);
        super.loadUrl(url);
    }

    private void prepareItem(int playId, boolean reportErrors, String javascriptCode, List<String> allowedDomains,
            Integer zoom, boolean showProgressBar) {
        // The flag is reset before clearing. The WebView cache is per application, so one view
        // clearing it serves every view.
        if (clearCacheRequested) {
            clearCacheRequested = false;
            clearCache(true);
        }
        this.playId = playId;
        this.reportErrors = reportErrors;
        this.javascriptCode = javascriptCode;
        this.allowedDomains = allowedDomains;
        this.showProgressBar = showProgressBar;
        Integer scale = zoom != null ? zoom : UserSettings.WEB_VIEW_ZOOM.getInteger();
        // A null zoom and a null setting both give 0, the WebView default scale.
        setInitialScale(scale != null ? scale : 0);
        // Going back can't reach the page of the previous item.
        clearHistory();
    }

    @Override
    public void setVisibility(int visibility) {
        // Acts only on the change from visible to hidden; hiding a view that is already hidden
        // doesn't reload.
        if (visibility != VISIBLE && getVisibility() == VISIBLE) {
            stopLoading();
            // super.loadUrl skips prepareItem, so the item's script and domains stay until the
            // next item.
            super.loadUrl(BLANK_PAGE);
            // Failures reported after hiding carry no item's play id.
            playId = -1;
        }
        super.setVisibility(visibility);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (showProgressBar && progress < 100) {
            // At least 4 px. For example, a 1080 px high view gives 7.2 px and a 480 px one gives
            // 4 px.
            float barHeight = Math.max(4, getHeight() / 150f);
            // Offset by the scroll position so the bar stays at the visible top. At 40 % on a 1920
            // px wide view it is 768 px long.
            canvas.drawRect(getScrollX(), getScrollY(), getScrollX() + getWidth() * progress / 100f,
                    getScrollY() + barHeight, progressPaint);
        }
    }

    /**
     * True when the host is one of the allowed domains or their subdomain.
     */
    private boolean isAllowed(Uri uri) {
        if (allowedDomains == null || allowedDomains.isEmpty() || uri.getHost() == null) {
            return true;
        }
        String host = uri.getHost().toLowerCase();
        for (String domain : allowedDomains) {
            String allowed = domain.trim().toLowerCase();
            if (!allowed.isEmpty() && (host.equals(allowed) || host.endsWith("." + allowed))) {
                return true;
            }
        }
        return false;
    }

    private void onPageFailed(String url, String reason) {
        LOG.warn("Can't load page '{}': {}", url, reason);
        // Only items loaded with reportErrors are interrupted, and only when the panel has an item
        // thread.
        if (reportErrors && playlistPanel.getItemThread() != null) {
            playlistPanel.getItemThread().interruptIfPlayId(playId);
        }
    }

    private class Client extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (!isAllowed(request.getUrl())) {
                LOG.info("Navigation to '{}' is not allowed", request.getUrl());
                // Returning true cancels the navigation. Resources the page loads don't pass
                // through here.
                return true;
            }
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The blank page of a hidden view gets no script.
            if (javascriptCode != null && !javascriptCode.isEmpty() && !BLANK_PAGE.equals(url)) {
                view.evaluateJavascript(javascriptCode, null);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Failing images or scripts inside a page don't count as a failed page.
            if (request.isForMainFrame()) {
                onPageFailed(request.getUrl().toString(), error.getErrorCode() + " " + error.getDescription());
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request.isForMainFrame()) {
                onPageFailed(request.getUrl().toString(), "HTTP " + errorResponse.getStatusCode());
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // With security disabled, certificate errors other than SSL_INVALID are accepted. All
            // others are cancelled.
            if (disableWebSecurity && error.getPrimaryError() != SslError.SSL_INVALID) {
                handler.proceed();
            } else {
                handler.cancel();
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Pre-flights are answered here without the network. Null lets the WebView load the
            // request itself.
            if (disableWebSecurity && "OPTIONS".equalsIgnoreCase(request.getMethod())) {
                return getOptionsResponse();
            }
            return null;
        }
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            progress = newProgress;
            // Redraws so that draw() shows the new progress.
            invalidate();
        }
    }
}
