package sk.dorvedor.slideshow.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;

import sk.dorvedor.slideshow.exception.UnsuccessfulRequestException;

/**
 * Shared HTTP clients and simple download helpers.
 */
public class HttpUtils {

    /**
     * For downloads of content files: long timeouts, cookies kept between requests.
     */
    private static final OkHttpClient SLOW_CLIENT = new OkHttpClient.Builder()
            .cookieJar(new SimpleCookieJar())
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .build();

    /**
     * For small requests (pages, reports): short timeouts; shares the connection pool.
     */
    private static final OkHttpClient FAST_CLIENT = SLOW_CLIENT.newBuilder()
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build();

    private HttpUtils() {
    }

    /**
     * Both clients share one cookie jar and connection pool, so cookies set through one are sent
     * by the other.
     */
    public static OkHttpClient getDefaultSlowClient() {
        return SLOW_CLIENT;
    }

    public static OkHttpClient getDefaultFastClient() {
        return FAST_CLIENT;
    }

    /**
     * Gets a page by HTTP GET.
     *
     * @param url address of the page
     * @return body of the response
     * @throws UnsuccessfulRequestException if the status is not 2xx (with that code) or the
     *                                      request fails (code 0)
     */
    public static String getHttpPage(final String url) throws UnsuccessfulRequestException {
        Request request = new Request.Builder().url(url).build();
        // Closing the response releases its connection back to the shared pool.
        try (Response response = FAST_CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                throw new UnsuccessfulRequestException("Request to \"" + url + "\" returned "
                        + response.code() + ": \"" + response.message() + "\"", response.code());
            }
            // The whole body is read into one string in memory.
            return response.body().string();
        } catch (IOException ex) {
            UnsuccessfulRequestException exception = new UnsuccessfulRequestException(
                    "Request to \"" + url + "\" failed: " + ex, 0);
            // Keeps the I/O failure as the cause, so its stack trace is logged with this one.
            exception.initCause(ex);
            throw exception;
        }
    }

    /**
     * Downloads an ftp:// address to a file.
     *
     * @param url ftp address, with user and password in it when needed
     * @param file target file, overwritten
     * @param timeout connect and read timeout in milliseconds
     * @throws IOException if the download fails
     */
    public static void downloadFtpToFile(final String url, final File file, final int timeout) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // A timeout of 0 means no limit for URLConnection.
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        try (InputStream in = connection.getInputStream()) {
            // Commons IO creates missing parent folders. A download that fails midway can leave a
            // partly written file.
            FileUtils.copyInputStreamToFile(in, file);
        }
    }
}
