/*
 * Answers a single provider call, "getOpenPort", with the TCP port of the in-process HTTP server
 * so another process can learn where to connect; the query, insert, update, delete and type
 * methods do nothing and return null or zero.
 */
package sk.dorvedor.slideshow;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sk.dorvedor.slideshow.http.HttpServer;

/**
 * Provides service to find TCP port which is opened for HTTP communication.
 *
 */
public class PortContentProvider extends ContentProvider {

    private static final Logger LOG = LoggerFactory.getLogger(PortContentProvider.class);

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Bundle call(final String method, final String arg, final Bundle extras) {
        // Any other method name falls through to the null return at the end.
        if (method.equals("getOpenPort")) {
            LOG.debug("Requesting open port number, PID: {}", android.os.Process.myPid());
            final int port = HttpServer.getInternalHttpPort();
            // A port of zero or less means the server is not running, so the caller gets null
            // instead of a bundle.
            if (port > 0) {
                final Bundle result = new Bundle();
                // Callers read the port from the result under the "port" key.
                result.putInt("port", port);
                return result;
            } else {
                LOG.warn("Requested open port number, but HTTP server is not running");
            }
        }
        return null;
    }

    @Override
    public String getType(final Uri uri) {
        return null;
    }

    /**
     * No table data is served here; the port is only reachable through call().
     */
    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection,
            final String[] selectionArgs, final String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection,
            final String[] selectionArgs) {
        return 0;
    }
}
