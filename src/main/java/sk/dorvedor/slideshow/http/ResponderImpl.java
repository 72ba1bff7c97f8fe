/*
 * Routes requests from the embedded NanoHTTPD admin server to page objects, JSON endpoints and
 * device actions. getResponseInternal first tries page routes, several gated by user role, and
 * wraps any rendered HTML with createResponse. URIs that match none of them fall to GET and POST
 * handlers, then any leftover "/ajax/" path goes to the API service, and the rest get a localized
 * not-found bubble. Static helpers build logcat HTML and replace the device wallpaper or boot
 * animation through Android APIs and shell commands. The params, session, user and isLocalhost it
 * reads are not declared here and come from Responder.
 */
package sk.dorvedor.slideshow.http;

import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import sk.dorvedor.slideshow.ApiServiceImpl;
import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.FileConstants;
import sk.dorvedor.slideshow.InitializerImpl;
import sk.dorvedor.slideshow.R;
import sk.dorvedor.slideshow.database.entity.AccessUser;
import sk.dorvedor.slideshow.exception.ApiException;
import sk.dorvedor.slideshow.face.FaceDetectionService;
import sk.dorvedor.slideshow.http.api.ApiResponder;
import sk.dorvedor.slideshow.http.page.AboutHardwarePage;
import sk.dorvedor.slideshow.http.page.AboutHdmiPage;
import sk.dorvedor.slideshow.http.page.AboutSoftwarePage;
import sk.dorvedor.slideshow.http.page.AbstractFormPage;
import sk.dorvedor.slideshow.http.page.AbstractTemplatePage;
import sk.dorvedor.slideshow.http.page.BenchmarkPage;
import sk.dorvedor.slideshow.http.page.DashboardPage;
import sk.dorvedor.slideshow.http.page.DeviceOwnerPage;
import sk.dorvedor.slideshow.http.page.FaceDetectionPage;
import sk.dorvedor.slideshow.http.page.ItemFormPage;
import sk.dorvedor.slideshow.http.page.KeyMappingPage;
import sk.dorvedor.slideshow.http.page.LoggingConfigPage;
import sk.dorvedor.slideshow.http.page.RemoteControlPage;
import sk.dorvedor.slideshow.http.page.ReporterFormPage;
import sk.dorvedor.slideshow.http.page.ShowFormPage;
import sk.dorvedor.slideshow.http.page.UpdateFormPage;
import sk.dorvedor.slideshow.localization.Localization;
import sk.dorvedor.slideshow.serial.SerialServiceHolder;
import sk.dorvedor.slideshow.userinput.KeyMapper;
import sk.dorvedor.slideshow.userinput.KeyboardListener;
import sk.dorvedor.slideshow.utils.Consumer;
import sk.dorvedor.slideshow.utils.ScreenshotUtils;
import sk.dorvedor.slideshow.utils.Shell;
import sk.dorvedor.slideshow.utils.WebpageParserUtils;

public class ResponderImpl extends Responder {
    /**
     * Serves only the fallback "/ajax/" calls through processApiCall; the panels and device-info
     * routes call ApiServiceImpl statically instead.
     */
    private final ApiServiceImpl apiService = new ApiServiceImpl();

    public ResponderImpl(AccessUser user, boolean isLocalhost) {
        super(user, isLocalhost);
    }

    /**
     * Runs logcat once ("-d" dumps and exits, "-t 600" keeps the last 600 lines, threadtime
     * format) and renders each line as HTML; any exception is logged and turned into an error
     * bubble, so callers always get HTML back.
     */
    public static String getLogcat() {
        StringBuilder builder;
        try {
            Process logcatProcess = Runtime.getRuntime().exec("logcat -d -v threadtime -t 600");
            BufferedReader linesReader = new BufferedReader(new InputStreamReader(logcatProcess.getInputStream()));
            builder = new StringBuilder("<h2>Logcat</h2><i>").append(Localization.getString("logcat_help")).append("</i><br><br><div class='logs'>");
            while (true) {
                String line = linesReader.readLine();
                if (line == null) {
                    break;
                } else {
                    // Separator lines are appended unchanged, with no column stripping or bolding.
                    if (line.startsWith("---")) {
                        // Beginning line of a log group (e.g. "--------- beginning of crash")
                        builder.append(line);
                    } else {
                        // Drops the first space-separated column and escapes angle brackets so log
                        // text is shown literally instead of being parsed as HTML.
                        String logMessage = line.substring(line.indexOf(' ') + 1)
                                .replace("<", "&lt;")
                                .replace(">", "&gt;");

                        // Bolds the next column by turning its trailing space into a closing tag,
                        // so "A B C" becomes "<b>A</b> B C".
                        builder.append("<b>").append(logMessage.replaceFirst(" ", "</b> "));
                    }
                    builder.append("<br>");
                }
            }
        } catch (Exception e) {
            LOG.error("Can't get logcat", e);
            return "<h2>Logcat</h2><br><div class='errorBubble'>" + Localization.getString("logcat_error") + "</div>";
        }
        // Reached only when reading succeeded, so the error path never needs the closing div.
        builder.append("</div>");
        return builder.toString();
    }

    /**
     * Exact URI checks run in order; a role-gated route whose check fails does not stop the chain
     * but falls through to later branches and finally to the not-found or ajax handling below.
     */
    @Override
    public Response getResponseInternal(String uri, Method method, Map<String, String> files) throws IOException, InterruptedException, JSONException {
        AbstractFormPage formPage;
        AbstractTemplatePage templatePage;
        String result;
        if (uri.equals("/template")) {
            formPage = new ShowFormPage(method, params);
            result = formPage.getPage();
        } else if (uri.equals("/about_hardware")) {
            formPage = new AboutHardwarePage(true);
            result = formPage.getPage();
        } else if (uri.equals("/update") && user.isAdmin()) {
            result = new UpdateFormPage(method, params, files).getPage();
        } else if (uri.equals("/about_software")) {
            formPage = new AboutSoftwarePage();
            result = formPage.getPage();
        } else if (uri.equals("/reporter")) {
            formPage = new ReporterFormPage(method, params);
            result = formPage.getPage();
        } else if (uri.equals("/") || uri.isEmpty()) {
            templatePage = new DashboardPage(method, params, user);
            result = templatePage.getPage();
        } else if (uri.equals("/dashboard")) {
            // Same dashboard page, but returned as bare text/html without passing through
            // createResponse.
            result = new DashboardPage(method, params, user).getPage();
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/html", result);
        } else if (uri.startsWith("/api/file/browser")) {
            return new ApiResponder().process(session, files);
        } else if (uri.equals("/about_hdmi") && user.isNotUser()) {
            templatePage = new AboutHdmiPage();
            result = templatePage.getPage();
        } else if (uri.equals("/device_owner") && user.isAdmin()) {
            templatePage = new DeviceOwnerPage(method, params);
            result = templatePage.getPage();
        } else if (uri.equals("/benchmark") && user.isAdmin()) {
            templatePage = new BenchmarkPage(method, params);
            result = templatePage.getPage();
        } else if (uri.equals("/items/edit") && user.isNotUser()) {
            // Gets both the single-valued params and the session's multi-valued parameter map.
            formPage = new ItemFormPage(method, params, session.getParameters());
            result = formPage.getPage();
        } else if (uri.equals("/face_detection") && user.isAdmin()) {
            templatePage = new FaceDetectionPage(method, params);
            result = templatePage.getPage();
        } else if (uri.equals("/key_mapping") && user.isAdmin()) {
            templatePage = new KeyMappingPage(method, params);
            result = templatePage.getPage();
        } else if (uri.equals("/log/config") && user.isAdmin()) {
            templatePage = new LoggingConfigPage(method, params);
            result = templatePage.getPage();
        } else if (uri.equals("/remote_control") && user.isAdmin()) {
            templatePage = new RemoteControlPage(method, params);
            result = templatePage.getPage();
        } else {
            // Null marks that no page route matched and the request continues to the
            // method-specific handlers.
            result = null;
        }

        // Returns response
        if (result != null) {
            return createResponse(result, user, isLocalhost);
        }

        // Not found
        result = new StringBuilder("<div class='errorBubble'>").append(Localization.getString("page_not_found")).append("</div>").toString();
        // From here each branch either returns at once or overwrites the not-found result (logcat
        // HTML or a redirect string) that is rendered at the end.
        if (method == Method.GET) {
            if (uri.equals("/logcat") && user.isAdmin()) {
                result = getLogcat();
            } else if (uri.equals("/screenshot.jpg")) {
                boolean chunkyStream = false;
                // Chunked response, so the JPEG can be streamed without knowing its length in
                // advance.
                return NanoHTTPD.newChunkedResponse(Response.Status.OK, "image/jpeg", ScreenshotUtils.getScreenshot(chunkyStream));     
            } else if (uri.equals("/face_detection/image.svg")) {
                byte[] data = FaceDetectionService.getLastImage();
                return NanoHTTPD.newChunkedResponse(Response.Status.OK, "image/svg+xml", new ByteArrayInputStream(data));
            } else if (uri.equals("/ajax/wallpaper") && user.isAdmin()) {
                setWallpaper();
                return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/plain", new StringBuilder("<div class='okBubble'>").append(Localization.getString("set_wallpaper_success")).append("</div>").toString());
            } else if (uri.equals("/ajax/bootanimation") && user.isAdmin()) {
                setBootanimation();
                return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/plain", new StringBuilder("<div class='okBubble'>").append(Localization.getString("set_bootanimation_success")).append("</div>").toString());
            } else if (uri.equals("/ajax/panels")) {
                return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", ApiServiceImpl.getPanels().toString());
            } else if (uri.equals("/ajax/deviceInfo")) {
                return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", ApiServiceImpl.getDeviceDataMap(Collections.emptyMap()).toString());
            } else if (uri.equals("/ajax/webpageParser")) {
                return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", WebpageParserUtils.getPageElements(params.get("url")));
            } else if (uri.equals("/serialMqtt/reload")) {
                // Restarts the serial service, then sends the admin back to the hardware page.
                SerialServiceHolder.start();
                result = "redirect:/about_hardware";
            }
        } else if (method == Method.POST) {
            if (uri.equals("/ajax/hideWelcome")) {
                DashboardPage.clearWelcomeMessage();
                return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/plain", "OK");
            } else if (uri.equals("/ajax/getNextKeyCode") && user.isAdmin()) {
                return processNextKeyCode();
            }
        }

        // Catches every "/ajax/" path not handled above, including admin routes a non-admin asked
        // for; substring(6) strips the six characters of "/ajax/", so "/ajax/foo" becomes "foo".
        if (uri.startsWith("/ajax/")) {
            return processApiCall(uri.substring(6));
        }

        // Renders the not-found bubble, the logcat page or the redirect string set above.
        return createResponse(result, user, isLocalhost);
    }

    /**
     * Success is wrapped as {"success":true,"result":...}; an ApiException becomes a response
     * whose HTTP status is looked up from its type code, carrying success false, the error type
     * and the message. The admin flag is passed so the service can decide which calls are allowed.
     */
    private Response processApiCall(String apiUri) throws JSONException {
        try {
            JSONObject resultObject = apiService.process(apiUri, params, user.isAdmin());
            return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "application/json", new JSONObject().put("success", true).put("result", resultObject).toString());
        } catch (ApiException ex) {
            return NanoHTTPD.newFixedLengthResponse(Response.Status.lookup(ex.getType().getCode()), "application/json", 
                    new JSONObject().put("success", false).put("errorCode", ex.getType()).put("errorMessage", ex.getMessage()).toString());
        }
    }

    /**
     * Registers a one-shot consumer with KeyboardListener and blocks up to 10 seconds on the
     * consumer's monitor; the wait ends on timeout or when another thread notifies the consumer.
     * The reply is "code;name", e.g. key 66 gives "66;" followed by KEYCODES.get(66).
     */
    private Response processNextKeyCode() throws InterruptedException {
        // Wait for next key down
        Consumer<Integer> consumer = new Consumer<Integer>() {
            // Stays -1 if no key arrives before the wait ends.
            int keyCode = -1;
            
            @Override
            public void accept(Integer t) {
                keyCode = t;
            }

            @Override
            public String toString() {
                // toString is how the captured key code leaves the anonymous class; it is parsed
                // back below.
                return Integer.toString(keyCode);
            }
        };

        // Wait for maximum 10 seconds
        KeyboardListener.setKeyDownConsumer(consumer);
        // wait must hold the same object's monitor, otherwise it throws
        // IllegalMonitorStateException.
        synchronized (consumer) {
            consumer.wait(10000);
        }

        int keyCode = Integer.parseInt(consumer.toString());
        return NanoHTTPD.newFixedLengthResponse(Response.Status.OK, "text/plain", keyCode + ";" + KeyMapper.KEYCODES.get(keyCode));
    }
	
    /**
     * Copies the bundled boot animation to temp storage, then one shell call remounts /system and
     * / read-write, copies the file with busybox, makes it world-readable, deletes the temp copy
     * and syncs. The mounts end with ";" so their failure does not stop the copy, while the "&&"
     * chain stops at the first failing step and leaves the temp file in place.
     */
    public static void setBootanimation() throws IOException, InterruptedException {
        // Copy bootanimation from assets to writable storage
        InitializerImpl.copyAsset(ContextHolder.CONTEXT.getAssets(), "bootanimation.zip", FileConstants.TEMP_PATH + "bootanimation.zip");
        
        // Copy bootanimation to system directory
        Shell.Response result = Shell.processWithOutput("mount -o rw,remount /system; "
                + "mount -o rw,remount /;"
                + "busybox cp " + FileConstants.TEMP_PATH + "bootanimation.zip /system/media/bootanimation.zip && "
                + "chmod a+r /system/media/bootanimation.zip && "
                + "rm " + FileConstants.TEMP_PATH + "bootanimation.zip && "
                + "sync;"
        );
        // The shell result is only logged; a failed copy does not raise an exception.
        LOG.info("Setting bootanimation, result: {}", result);
    }
	
    /**
     * Decodes the bundled wallpaper drawable at full resolution, letterboxes it centered on a
     * black bitmap of the target size and installs it through WallpaperManager.
     */
    public static void setWallpaper() throws IOException {
        // Load image from resources
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferQualityOverSpeed = true;
        opt.inJustDecodeBounds = false;
        opt.inDither = false;
        opt.inSampleSize = 1;
        // Disables density scaling and downsampling so the source keeps its native pixel size for
        // the fit calculation below.
        opt.inScaled = false;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap source = BitmapFactory.decodeResource(ContextHolder.CONTEXT.getResources(), R.drawable.wallpaper, opt);

        // Get real screen size
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ContextHolder.CONTEXT.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenWidth = displayMetrics.widthPixels;
        int screenHeight = displayMetrics.heightPixels;

        // Get desired size
        WallpaperManager manager = WallpaperManager.getInstance(ContextHolder.CONTEXT);
        int desiredWidth = manager.getDesiredMinimumWidth();
        // A positive desired size from WallpaperManager overrides the display size; zero or less
        // keeps the metrics.
        if (desiredWidth > 0) {
            screenWidth = desiredWidth;
        }
        int desiredHeight = manager.getDesiredMinimumHeight();
        if (desiredHeight > 0) {
            screenHeight = desiredHeight;
        }

        // Create new wallpaper
        Bitmap wallpaper = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(wallpaper);

        // Set black background for right proportions
        Paint backgroundPaint = new Paint();
        backgroundPaint.setStyle(Paint.Style.FILL);
        backgroundPaint.setColor(Color.BLACK);
        // Black fill becomes the bars left where the image's aspect ratio differs from the target.
        canvas.drawRect(0, 0, screenWidth, screenHeight, backgroundPaint);

        // Draw the image in center
        float logoScale = Math.min(screenWidth / (float) source.getWidth(), screenHeight / (float) source.getHeight());
        float logoLeft = (screenWidth - source.getWidth() * logoScale) / 2;
        float logoTop = (screenHeight - source.getHeight() * logoScale) / 2;

        Matrix logoMatrix = new Matrix();
        logoMatrix.postTranslate(logoLeft, logoTop);
        // preScale after postTranslate makes the scale apply first, about the origin, and the
        // translation second, so the scaled image lands at (logoLeft, logoTop).
        logoMatrix.preScale(logoScale, logoScale);
        Paint logoPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        logoPaint.setFilterBitmap(true);
        canvas.drawBitmap(source, logoMatrix, logoPaint);

        // Change wallpaper
        manager.setBitmap(wallpaper);

        // Recycle images
        source.recycle();
        // Both bitmaps are recycled only after setBitmap has returned.
        wallpaper.recycle();
        LOG.debug("Wallpaper set");
    }
}
