// Stand-in for the Sardine WebDAV client (com.thegrizzlylabs.sardine-android), which no Maven
// registry serves: the calls WebdavCloudGrabber makes, done as real WebDAV requests over OkHttp.
package com.thegrizzlylabs.sardineandroid.impl;

import com.thegrizzlylabs.sardineandroid.DavResource;
import com.thegrizzlylabs.sardineandroid.Sardine;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * WebDAV client over an OkHttp client.
 */
public class OkHttpSardine implements Sardine {

    private static final String DAV = "DAV:";
    private static final String PROPFIND_BODY = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:getcontentlength/><d:getlastmodified/></d:prop></d:propfind>";

    private OkHttpClient client;
    private String authorization;

    public OkHttpSardine(final OkHttpClient client) {
        this.client = client;
    }

    @Override
    public void setCredentials(final String username, final String password, final boolean isPreemptive) {
        final String credentials = Credentials.basic(username, password);
        if (isPreemptive) {
            authorization = credentials;
        } else {
            client = client.newBuilder()
                    .authenticator((route, response) -> response.request().header("Authorization") != null ? null
                            : response.request().newBuilder().header("Authorization", credentials).build())
                    .build();
        }
    }

    @Override
    public List<DavResource> list(final String url) throws IOException {
        final Request.Builder builder = newRequest(url)
                .header("Depth", "1")
                .method("PROPFIND", RequestBody.create(PROPFIND_BODY, MediaType.get("text/xml; charset=utf-8")));
        try (Response response = client.newCall(builder.build()).execute()) {
            checkResponse(response, url);
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            final Document document = factory.newDocumentBuilder().parse(response.body().byteStream());
            final NodeList responses = document.getElementsByTagNameNS(DAV, "response");
            final List<DavResource> resources = new ArrayList<>(responses.getLength());
            for (int i = 0; i < responses.getLength(); i++) {
                resources.add(toResource((Element) responses.item(i)));
            }
            return resources;
        } catch (IOException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IOException("Can't read WebDAV listing of " + url, ex);
        }
    }

    @Override
    public InputStream get(final String url) throws IOException {
        final Response response = client.newCall(newRequest(url).get().build()).execute();
        try {
            checkResponse(response, url);
        } catch (IOException ex) {
            response.close();
            throw ex;
        }
        return response.body().byteStream();
    }

    private Request.Builder newRequest(final String url) {
        final Request.Builder builder = new Request.Builder().url(url);
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        return builder;
    }

    private static void checkResponse(final Response response, final String url) throws IOException {
        if (!response.isSuccessful()) {
            throw new IOException("WebDAV request to " + url + " returned " + response.code() + " " + response.message());
        }
    }

    private static DavResource toResource(final Element response) throws URISyntaxException {
        final String href = text(response, "href");
        // The href is either a path or a full URL; the decoded path is kept
        final String path = new URI(href.replace(" ", "%20")).getPath();
        final String length = text(response, "getcontentlength");
        final String modified = text(response, "getlastmodified");
        final NodeList types = response.getElementsByTagNameNS(DAV, "resourcetype");
        final boolean directory = types.getLength() > 0
                && ((Element) types.item(0)).getElementsByTagNameNS(DAV, "collection").getLength() > 0;
        return new DavResource(path, parseDate(modified),
                length == null || length.isEmpty() ? -1L : Long.parseLong(length.trim()), directory);
    }

    private static String text(final Element parent, final String name) {
        final NodeList nodes = parent.getElementsByTagNameNS(DAV, name);
        return nodes.getLength() > 0 ? nodes.item(0).getTextContent() : null;
    }

    /**
     * Parses an RFC 1123 date; an unknown date is the epoch.
     */
    private static Date parseDate(final String value) {
        if (value != null) {
            final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                return format.parse(value.trim());
            } catch (ParseException ex) {
                // handled below
            }
        }
        return new Date(0);
    }
}
