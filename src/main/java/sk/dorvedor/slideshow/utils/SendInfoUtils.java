/*
 * Sends a one-time description of the device as a JSON POST to a statistics endpoint. The payload
 * holds a hashed device id, the platform SDK level, the app version, a fixed branding string and
 * whether root is available. The request runs synchronously, and any failure is swallowed, so
 * callers get no signal.
 */
package sk.dorvedor.slideshow.utils;

import android.os.Build;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

import sk.dorvedor.slideshow.BuildInfo;
import sk.dorvedor.slideshow.ContextHolder;

/**
 * Sending information about the device to the producer.
 *
 */
public class SendInfoUtils {

    public static void sendInfo() {
        try {
            JSONObject infos = new JSONObject();
            // Only the hashCode of the device id is sent, never the id string itself.
            infos.put("id", ContextHolder.getDeviceId().hashCode());
            infos.put("sdkVersion", Build.VERSION.SDK_INT);
            infos.put("softwareVersion", BuildInfo.VERSION);
            infos.put("branding", "Slideshow");
            // isRootEnabled may start an su process when its answer is not yet cached, which adds
            // to this call's time.
            infos.put("rooted", Shell.isRootEnabled());
            RequestBody body = RequestBody.create(MediaType.get("application/json"), infos.toString());
            Request request = new Request.Builder()
                    .url("https://stats.example/send-info.php")
                    .post(body)
                    .build();
            // execute() blocks the calling thread until the response arrives. The response is
            // closed to release the connection, because its body is never read.
            Response response = HttpUtils.getDefaultFastClient().newCall(request).execute();
            if (response != null) {
                response.close();
            }
        } catch (Exception e) {
            //Nothing to do
        }
    }
}
