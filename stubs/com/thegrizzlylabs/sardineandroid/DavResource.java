// Stand-in for the Sardine WebDAV client (com.thegrizzlylabs.sardine-android), which no Maven
// registry serves: one entry of a WebDAV folder listing, with the members WebdavCloudGrabber uses.
package com.thegrizzlylabs.sardineandroid;

import java.util.Date;

/**
 * File or folder of a WebDAV listing.
 */
public class DavResource {

    private final String path;
    private final Date modified;
    private final Long contentLength;
    private final boolean directory;

    /**
     * @param path          decoded path of the resource on the server, e.g. "/webdav/a b.jpg"
     * @param modified      last modification, or null
     * @param contentLength size in bytes, or null
     * @param directory     true for a collection
     */
    public DavResource(final String path, final Date modified, final Long contentLength, final boolean directory) {
        this.path = path;
        this.modified = modified;
        this.contentLength = contentLength;
        this.directory = directory;
    }

    public String getPath() {
        return path;
    }

    /**
     * @return last path segment, e.g. "a b.jpg"
     */
    public String getName() {
        final String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    public Date getModified() {
        return modified;
    }

    public Long getContentLength() {
        return contentLength;
    }

    public boolean isDirectory() {
        return directory;
    }

    @Override
    public String toString() {
        return path;
    }
}
