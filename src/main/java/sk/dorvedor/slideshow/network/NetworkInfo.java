/*
 * Mutable holder for the IP address, gateway and DNS text that NetworkInfoResolver fills in; any
 * field it could not resolve stays null.
 */
package sk.dorvedor.slideshow.network;

public class NetworkInfo {

    /**
     * Dotted or colon text as returned by getHostAddress or parsed from toString, not an
     * InetAddress.
     */
    private String ipAddress;
    private String gateway;
    /**
     * May hold several servers joined with ", ".
     */
    private String dns;

    @Override
    public String toString() {
        return "NetworkInfo{"
                + "ipAddress=" + ipAddress
                + ", gateway=" + gateway
                + ", dns=" + dns
                + '}';
    }

    public String getDns() {
        return dns;
    }

    public String getGateway() {
        return gateway;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setDns(final String dns) {
        this.dns = dns;
    }

    public void setGateway(final String gateway) {
        this.gateway = gateway;
    }

    public void setIpAddress(final String ipAddress) {
        this.ipAddress = ipAddress;
    }
}
