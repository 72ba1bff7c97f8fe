package sk.dorvedor.slideshow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sk.dorvedor.slideshow.database.DatabaseManager;
import sk.dorvedor.slideshow.http.HttpServer;

/**
 * Lock task (the device-owner page without root is in RootOnlyStepsTest): with
 * LOCK_TASK_MODE_AFTER_START the slideshow pins itself when it starts; the admin's
 * /ajax/deviceowner/locktask* calls stop and start it, and allow the app as lock-task package once
 * it is device owner (as "dpm set-device-owner" makes it), refusing before that.
 */
@RunWith(RobolectricTestRunner.class)
public class LockTaskTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final OkHttpClient browser = new OkHttpClient.Builder().readTimeout(30, TimeUnit.SECONDS).build();

    @After
    public void stop() {
        WebService.stop();
        HttpServer.stopServer();
        DatabaseManager.closeDatabase();
    }

    @Test(timeout = 90000)
    public void lockTaskAtStartAndThroughTheApi() throws Exception {
        final File storage = folder.newFolder("storage");
        new File(storage, "slideshow").mkdirs();
        Files.writeString(new File(storage, "slideshow/settings.xml").toPath(),
                "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
                        + "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n"
                        + "<properties><entry key=\"lock_task_mode_after_start\">true</entry></properties>\n");
        final SlideshowActivity activity = Screen.start(storage, "a.jpg");
        assertTrue(shadowOf(activity).isLockTask());

        assertEquals(200, call("locktaskstop"));
        assertFalse(shadowOf(activity).isLockTask());

        // only a device owner may allow lock-task packages
        final DevicePolicyManager policies = (DevicePolicyManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        final String app = RuntimeEnvironment.getApplication().getPackageName();
        assertEquals(500, call("locktaskpackagesset"));
        assertFalse(policies.isLockTaskPermitted(app));
        shadowOf(policies).setDeviceOwner(new ComponentName(RuntimeEnvironment.getApplication(), AppAdminReceiver.class));
        assertEquals(200, call("locktaskpackagesset"));
        assertTrue(policies.isLockTaskPermitted(app));

        assertEquals(200, call("locktaskstart"));
        assertTrue(shadowOf(activity).isLockTask());
    }

    /** Calls /ajax/deviceowner/&lt;op&gt; as the admin, answers the status (checking the error body). */
    private int call(final String op) throws Exception {
        return UiLoop.call(() -> {
            final Request request = new Request.Builder()
                    .url("http://127.0.0.1:" + HttpServer.getInternalHttpPort() + "/ajax/deviceowner/" + op)
                    .header("Authorization", Credentials.basic("admin", "admin")).build();
            try (Response response = browser.newCall(request).execute()) {
                final JSONObject body = new JSONObject(response.body().string());
                if (response.code() != 200) {
                    assertEquals("INTERNAL_SERVER_ERROR", body.getString("errorCode"));
                }
                return response.code();
            }
        });
    }
}
