package sk.dorvedor.slideshow.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.ContextHolder;
import sk.dorvedor.slideshow.TempStorage;

/**
 * The 23-hourly device summary the timer posts with SendInfoUtils.sendInfo. Its address is
 * fixed in the code (https://stats.example/send-info.php, no setting), so it must not be called: the
 * test gives the app an HTTP client (a shadow of HttpUtils.getDefaultFastClient) whose interceptor
 * takes the request instead of sending it. A failing request must not escape sendInfo, since the
 * timer thread it runs on also runs the MQTT reports and peer checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SendInfoUtilsTest.CapturingClient.class)
public class SendInfoUtilsTest {

    /** HttpUtils with a fast client that takes requests without sending them. */
    @Implements(HttpUtils.class)
    public static class CapturingClient {
        static final List<Request> REQUESTS = new ArrayList<>();
        static boolean fail;

        @Implementation
        protected static OkHttpClient getDefaultFastClient() {
            return new OkHttpClient.Builder().addInterceptor(chain -> {
                REQUESTS.add(chain.request());
                if (fail) {
                    throw new IOException("no route to host");
                }
                return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                        .body(ResponseBody.create(MediaType.get("text/plain"), "")).build();
            }).build();
        }
    }

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void postsDeviceSummaryAndSwallowsFailures() throws Exception {
        TempStorage.use(temp.getRoot());
        Settings.Secure.putString(ContextHolder.CONTEXT.getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");

        SendInfoUtils.sendInfo();
        assertEquals(1, CapturingClient.REQUESTS.size());
        final Request request = CapturingClient.REQUESTS.get(0);
        assertEquals("POST", request.method());
        assertEquals("https://stats.example/send-info.php", request.url().toString());
        assertEquals("application/json; charset=utf-8", request.body().contentType().toString());
        final Buffer body = new Buffer();
        request.body().writeTo(body);
        final JSONObject info = new JSONObject(body.readUtf8());
        // the hash of the device id, never the id itself
        assertEquals("0123456789abcdef".hashCode(), info.getInt("id"));
        assertFalse(info.toString().contains("0123456789abcdef"));
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdkVersion"));
        assertEquals(BuildInfo.VERSION, info.getString("softwareVersion"));
        assertEquals("Slideshow", info.getString("branding"));
        assertFalse(info.getBoolean("rooted"));
        assertEquals(5, info.length());

        CapturingClient.fail = true;
        SendInfoUtils.sendInfo();
        assertEquals(2, CapturingClient.REQUESTS.size());
    }
}
