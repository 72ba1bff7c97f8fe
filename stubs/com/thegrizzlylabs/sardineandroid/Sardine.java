// Stand-in for the Sardine WebDAV client (com.thegrizzlylabs.sardine-android), which no Maven
// registry serves: only the calls WebdavCloudGrabber makes; OkHttpSardine does the real WebDAV work.
package com.thegrizzlylabs.sardineandroid;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * WebDAV client.
 */
public interface Sardine {

    /**
     * Sets the credentials sent to the server.
     *
     * @param isPreemptive send them with every request instead of only after a challenge
     */
    void setCredentials(String username, String password, boolean isPreemptive);

    /**
     * Lists a folder (PROPFIND with depth 1); the folder itself is usually in the list too.
     */
    List<DavResource> list(String url) throws IOException;

    /**
     * Opens the content of a file; the caller closes the stream.
     */
    InputStream get(String url) throws IOException;
}
