/*
 * Loads a page in an off-screen WebView and returns JSON describing its form buttons and inputs.
 * The calling thread schedules the WebView's creation on the UI thread, then blocks up to 20
 * seconds on a shared ResultHolder. The page-finished script, a load error or a main-frame HTTP
 * error fills in the holder and wakes the caller. The WebView is then destroyed on the UI thread.
 * Calling this on the UI thread would block the very callbacks it waits for until the timeout.
 */
package sk.dorvedor.slideshow.utils;

import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.impl.EnglishReasonPhraseCatalog;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.PlatformDependentFactory;
import sk.dorvedor.slideshow.gui.ClearingWebView;
import sk.dorvedor.slideshow.settings.UserSettings;

public class WebpageParserUtils {

	/**
	 * An error message takes precedence over a result. If neither arrived within the wait, a
	 * timeout message is returned.
	 */
	public static String getPageElements(String url) {
		ResultHolder resultHolder = new ResultHolder();

		setupWebView(url, resultHolder);
		waitForResult(resultHolder);

		if (resultHolder.errorMessage != null) {
			return "{\"errorMessage\": \"" + resultHolder.errorMessage + "\"}";
		}
		if (resultHolder.result != null) {
			return resultHolder.result;
		}
		return "{\"errorMessage\": \"Loading webpage timed out\"}";
	}

	/**
	 * Appends the app's suffix to the default user agent. Cross-file-URL and mixed-content access
	 * are loosened only when web security is disabled.
	 */
	private static void setWebViewSettings(WebSettings webSettings, boolean disableWebSecurity) {
		webSettings.setUserAgentString(webSettings.getUserAgentString() + BuildInfo.USER_AGENT_SUFFIX);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAllowFileAccess(true);
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setDomStorageEnabled(true);
		webSettings.setMediaPlaybackRequiresUserGesture(false);
		webSettings.setDatabaseEnabled(true);
		if (disableWebSecurity) {
			webSettings.setAllowFileAccessFromFileURLs(true);
			webSettings.setAllowUniversalAccessFromFileURLs(true);
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
	}

	/**
	 * The setting is read on the calling thread and captured, so the UI task and every callback
	 * see one value.
	 */
	private static void setupWebView(String url, ResultHolder resultHolder) {
		boolean disableWebSecurity = UserSettings.WEB_VIEW_DISABLE_SECURITY.getBoolean();
		ContextHolder.CONTEXT.runOnUiThread(() -> {
			WebView webView = new WebView(ContextHolder.CONTEXT);
			resultHolder.webView = webView;

			WebSettings webSettings = webView.getSettings();
			setWebViewSettings(webSettings, disableWebSecurity);

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					// After load, the script collects buttons (type button or submit, or a button
					// tag) with id, name, class and text, falling back to value. It also collects
					// non-hidden, non-checkbox inputs that have a name or a placeholder.
					super.onPageFinished(view, url);

					// JS for parsing of the page
					view.evaluateJavascript("(function() { " +
							"var elements = document.querySelectorAll('form input, form button'); " +
							"var result = {};" +
							"result.buttons = [];" +
							"result.inputs = [];" +
							"for (var i = 0; i < elements.length; i++) { " +
							"  var element = elements[i]; " +
							"  var type = element.getAttribute('type'); " +
							"  var name = element.getAttribute('name'); " +
							"  var placeholder = element.getAttribute('placeholder'); " +
							"  var text = element.textContent; " +
							"  var value = element.value; " +
							"  var id = element.id; " +
							"  if (type === 'button' || type === 'submit' || element.tagName.toLowerCase() === 'button') { " +
							"     text = (text && text !== '') ? text : value; " +
							"     result.buttons.push({'id': id, 'name': name, 'content': text, 'className': element.className}); " +
							"  } else if (type !== 'hidden' && type !== 'checkbox' && ((name && name !== '') || (placeholder && placeholder !== ''))) { " +
							"     result.inputs.push({'id': id, 'name': name, 'content': text, 'placeholder': placeholder}); " +
							"  }" +
							"}" +
							"return JSON.stringify(result);" +
							" })();", value -> {
						// The callback receives the script's return value as a JSON string
						// literal. Stripping the outer quotes and unescaping yields the raw JSON
						// object text.
						resultHolder.result = StringEscapeUtils.unescapeJavaScript(value.substring(1, value.length() - 1));
						// notifyAll requires holding the holder's monitor, the same one
						// waitForResult waits on.
						synchronized (resultHolder) {
							resultHolder.notifyAll();
						}
					});
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					resultHolder.errorMessage = "error: " + description;
					synchronized (resultHolder) {
						resultHolder.notifyAll();
					}
				}

				@Override
				public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
					// Only main-frame failures end the wait, so a failing image or script does
					// not. A 404 gives "error: 404 Not Found".
					if (request.isForMainFrame()) {
						int responseCode = errorResponse.getStatusCode();
						resultHolder.errorMessage = "error: " + responseCode + " "
								+ EnglishReasonPhraseCatalog.INSTANCE.getReason(responseCode, null);
						synchronized (resultHolder) {
							resultHolder.notifyAll();
						}
					}
				}

				@Override
				public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
					// Proceeds only when security is disabled and the error is not SSL_INVALID.
					if (disableWebSecurity && error.getPrimaryError() != SslError.SSL_INVALID) {
						handler.proceed();
					} else {
						// Generate error page
						handler.cancel();
					}
				}

				@Override
				public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
					// When security is disabled, OPTIONS requests are answered locally. Returning
					// null lets the WebView load the request normally.
					if (disableWebSecurity
							&& request.getMethod().equalsIgnoreCase("OPTIONS")) {
						return ClearingWebView.getOptionsResponse();
					}
					return null;
				}
			});

			// Get screen resolution and render to entire screen
			Couple<Integer, Integer> screenRes = PlatformDependentFactory.getScreenResolution();

			// The WebView is never attached to a window, so it is measured and laid out by hand at
			// the exact screen size to render the page as full screen.
			int screenWidth = View.MeasureSpec.makeMeasureSpec(screenRes.getFirst(), View.MeasureSpec.EXACTLY);
			int screenHeight = View.MeasureSpec.makeMeasureSpec(screenRes.getSecond(), View.MeasureSpec.EXACTLY);
			webView.measure(screenWidth, screenHeight);

			//Layout the web view
			webView.layout(0, 0, webView.getMeasuredWidth(), webView.getMeasuredHeight());

			webView.loadUrl(url);
		});
	}

	/**
	 * Waits at most 20,000 ms. An interrupt restores the thread's interrupt flag and records an
	 * error message. The WebView is destroyed afterwards in every case.
	 */
	private static void waitForResult(ResultHolder resultHolder) {
		synchronized (resultHolder) {
			try {
				resultHolder.wait(1000 * 20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				resultHolder.errorMessage = "Processing was interrupted";
			}
		}

		ContextHolder.CONTEXT.runOnUiThread(() -> {
			// The WebView is still null if the UI task never ran, so nothing is destroyed.
			if (resultHolder.webView != null) {
				resultHolder.webView.destroy();
			}
		});
	}

	/**
	 * Filled by UI-thread callbacks and read by the waiting thread. The holder also serves as the
	 * monitor for wait and notify.
	 */
	private static class ResultHolder {
		private WebView webView;
		private String result;
		private String errorMessage;
	}

}
