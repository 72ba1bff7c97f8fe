package sk.dorvedor.slideshow.communication.upnp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * UDP port mapping on the router through UPnP IGD: the gateway is searched once (SSDP) until
 * {@link #resetGatewaySearch()}, then its WAN connection service is called over SOAP. Without a
 * gateway every call fails (false or null).
 */
public final class UPnP {

    private static final Logger LOG = LoggerFactory.getLogger(UPnP.class);
    private static final int SEARCH_TIMEOUT_MS = 3000;
    private static final String SEARCH = "M-SEARCH * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\n"
            + "ST: urn:schemas-upnp-org:device:InternetGatewayDevice:1\r\nMAN: \"ssdp:discover\"\r\nMX: 2\r\n\r\n";
    private static final Set<Integer> OPENED_PORTS = ConcurrentHashMap.newKeySet();

    private static boolean searched;
    private static Gateway gateway;

    private UPnP() {
    }

    public static synchronized void resetGatewaySearch() {
        searched = false;
        gateway = null;
    }

    /**
     * Maps the same external UDP port to this device.
     */
    public static boolean openPortUDP(final int port) {
        final Gateway g = getGateway();
        if (g == null || g.call("AddPortMapping", "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + port
                + "</NewExternalPort><NewProtocol>UDP</NewProtocol><NewInternalPort>" + port
                + "</NewInternalPort><NewInternalClient>" + g.localIp + "</NewInternalClient><NewEnabled>1</NewEnabled>"
                + "<NewPortMappingDescription>Slideshow</NewPortMappingDescription><NewLeaseDuration>0</NewLeaseDuration>") == null) {
            return false;
        }
        OPENED_PORTS.add(port);
        return true;
    }

    /**
     * Removes a mapping made by {@link #openPortUDP(int)}; other ports are left alone.
     */
    public static boolean closePortUDP(final int port) {
        if (!OPENED_PORTS.remove(port)) {
            return false;
        }
        final Gateway g = getGateway();
        return g != null && g.call("DeletePortMapping", "<NewRemoteHost></NewRemoteHost><NewExternalPort>" + port
                + "</NewExternalPort><NewProtocol>UDP</NewProtocol>") != null;
    }

    public static String getExternalIP() {
        final Gateway g = getGateway();
        final Document response = g != null ? g.call("GetExternalIPAddress", "") : null;
        final NodeList ip = response != null ? response.getElementsByTagNameNS("*", "NewExternalIPAddress") : null;
        return ip != null && ip.getLength() > 0 ? ip.item(0).getTextContent() : null;
    }

    public static String getDefaultGatewayIP() {
        final Gateway g = getGateway();
        return g != null ? g.gatewayIp : null;
    }

    private static synchronized Gateway getGateway() {
        if (!searched) {
            searched = true;
            gateway = search();
            LOG.debug("UPnP gateway: {}", gateway != null ? gateway.gatewayIp : "none");
        }
        return gateway;
    }

    private static Gateway search() {
        try {
            for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!iface.isUp() || iface.isLoopback()) {
                    continue;
                }
                for (InterfaceAddress address : iface.getInterfaceAddresses()) {
                    if (address.getAddress() instanceof Inet4Address) {
                        final Gateway found = search(address.getAddress());
                        if (found != null) {
                            return found;
                        }
                    }
                }
            }
        } catch (IOException e) {
            LOG.warn("UPnP gateway search failed", e);
        }
        return null;
    }

    private static Gateway search(final InetAddress localIp) throws IOException {
        try (DatagramSocket socket = new DatagramSocket(new InetSocketAddress(localIp, 0))) {
            final byte[] request = SEARCH.getBytes(StandardCharsets.US_ASCII);
            socket.send(new DatagramPacket(request, request.length, InetAddress.getByName("239.255.255.250"), 1900));
            socket.setSoTimeout(SEARCH_TIMEOUT_MS);
            final DatagramPacket reply = new DatagramPacket(new byte[1536], 1536);
            while (true) {
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    return null;
                }
                for (String line : new String(reply.getData(), 0, reply.getLength(), StandardCharsets.US_ASCII).split("\r\n")) {
                    if (line.toLowerCase().startsWith("location:")) {
                        final Gateway found = Gateway.fromDescription(new URL(line.substring(9).trim()),
                                localIp.getHostAddress(), reply.getAddress().getHostAddress());
                        if (found != null) {
                            return found;
                        }
                    }
                }
            }
        }
    }

    /**
     * WAN connection service of a router.
     */
    private static final class Gateway {
        private final URL controlUrl;
        private final String serviceType;
        private final String localIp;
        private final String gatewayIp;

        private Gateway(final URL controlUrl, final String serviceType, final String localIp, final String gatewayIp) {
            this.controlUrl = controlUrl;
            this.serviceType = serviceType;
            this.localIp = localIp;
            this.gatewayIp = gatewayIp;
        }

        private static Gateway fromDescription(final URL location, final String localIp, final String gatewayIp) {
            try (InputStream in = location.openStream()) {
                final NodeList services = parse(in).getElementsByTagNameNS("*", "service");
                for (int i = 0; i < services.getLength(); i++) {
                    final Element service = (Element) services.item(i);
                    final String type = text(service, "serviceType");
                    if (type != null && (type.contains(":WANIPConnection:") || type.contains(":WANPPPConnection:"))) {
                        return new Gateway(new URL(location, text(service, "controlURL")), type, localIp, gatewayIp);
                    }
                }
            } catch (Exception e) {
                LOG.debug("Can't read UPnP device description {}", location, e);
            }
            return null;
        }

        /**
         * @return the SOAP response, or null if the call failed
         */
        private Document call(final String action, final String arguments) {
            final byte[] body = ("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\""
                    + " s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:" + action
                    + " xmlns:u=\"" + serviceType + "\">" + arguments + "</u:" + action + "></s:Body></s:Envelope>")
                    .getBytes(StandardCharsets.UTF_8);
            try {
                final HttpURLConnection connection = (HttpURLConnection) controlUrl.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setConnectTimeout(SEARCH_TIMEOUT_MS);
                connection.setReadTimeout(SEARCH_TIMEOUT_MS);
                connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
                connection.setRequestProperty("SOAPAction", "\"" + serviceType + "#" + action + "\"");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    LOG.debug("UPnP {} failed with HTTP {}", action, connection.getResponseCode());
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    return parse(in);
                }
            } catch (Exception e) {
                LOG.debug("UPnP {} failed", action, e);
                return null;
            }
        }

        private static Document parse(final InputStream in) throws Exception {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            final DocumentBuilder builder = factory.newDocumentBuilder();
            // External DTDs and entities are read as empty, so an answer makes the parser read no
            // file and ask no other host
            builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
            return builder.parse(in);
        }

        private static String text(final Element element, final String name) {
            final NodeList nodes = element.getElementsByTagNameNS("*", name);
            return nodes.getLength() > 0 ? nodes.item(0).getTextContent().trim() : null;
        }
    }
}
