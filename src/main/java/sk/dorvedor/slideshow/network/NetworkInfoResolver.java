/*
 * Reads the active network's IP address, default gateway and DNS servers into a NetworkInfo.
 * getInfo first asks ConnectivityManager for the active network's LinkProperties on Android 6 and
 * later. If that is unavailable, it calls getActiveLinkProperties by reflection and parses the
 * result through resolveMethod and the parse helpers. Errors on either path are swallowed, so
 * callers always get an object, possibly with null fields.
 */
package sk.dorvedor.slideshow.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.RouteInfo;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import sk.dorvedor.slideshow.ContextHolder;

/**
 * Obtains information about network.
 */
public class NetworkInfoResolver {

    private static String parseDns(final Object linkProperties)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        @SuppressWarnings("unchecked")
        final Collection<Object> dnses = (Collection<Object>) resolveMethod(linkProperties, "getDnses");
        final StringBuilder value = new StringBuilder();
        for (final Object dns : dnses) {
            // InetAddress.toString puts a "/" before the literal address, so removing it leaves
            // just the address when no host name is attached.
            value.append(dns.toString()
                    .replace("/", ""));
            value.append(", ");
        }
        final String str = value.toString();
        if (str.length() > 2) {
            return str.substring(0, str.length() - 2);
        }
        return str;
    }

    /**
     * Typed counterpart of the reflection parsers, used from Android 6 on.
     */
    private static void fillFromLinkProperties(final NetworkInfo ni, final LinkProperties linkProperties) {
        // The first IPv4 address wins.
        for (final LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
            if (linkAddress.getAddress() instanceof Inet4Address) {
                ni.setIpAddress(linkAddress.getAddress().getHostAddress());
                break;
            }
        }

        // With no IPv4 address, the first address of any family, such as IPv6, is used instead.
        if (ni.getIpAddress() == null && !linkProperties.getLinkAddresses().isEmpty()) {
            ni.setIpAddress(linkProperties.getLinkAddresses().get(0).getAddress().getHostAddress());
        }

        if (!linkProperties.getDnsServers().isEmpty()) {
            final List<String> dnses = new ArrayList<>(linkProperties.getDnsServers().size());
            for (final InetAddress inetAddress : linkProperties.getDnsServers()) {
                dnses.add(inetAddress.getHostAddress());
            }
            ni.setDns(StringUtils.join(dnses, ", "));
        }

        // No break here, so if several default routes carry a gateway, the last one is kept.
        for (final RouteInfo routeInfo : linkProperties.getRoutes()) {
            if (routeInfo.isDefaultRoute() && routeInfo.getGateway() != null) {
                ni.setGateway(routeInfo.getGateway().getHostAddress());
            }
        }
    }

    /**
     * Obtains information.
     *
     * @return information about active network
     */
    public static NetworkInfo getInfo() {
        // Fields stay null for anything not found.
        final NetworkInfo result = new NetworkInfo();
        try {
            final ConnectivityManager cm = (ConnectivityManager) ContextHolder.CONTEXT
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetwork exists only from Android 6. A null LinkProperties, as when no
            // network is active, falls through to the reflection path below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
                if (lp != null) {
                    fillFromLinkProperties(result, lp);
                    return result;
                }
            }
            // Reflection fallback. Any missing method or thrown exception ends in the catch below,
            // keeping whatever fields were set before the failure.
            final Object linkProperties = resolveMethod(cm, "getActiveLinkProperties");
            if (linkProperties != null) {
                result.setIpAddress(parseIpAddress(linkProperties));
                result.setGateway(parseGateway(linkProperties));
                result.setDns(parseDns(linkProperties));
            }
        } catch (final Exception ex) {
            // ignore
        }
        return result;
    }

    /**
     * Takes the gateway of the first route, whatever its kind. An empty route collection makes
     * next() throw, so getInfo's catch leaves gateway and DNS unset while the IP address already
     * stored stays.
     */
    private static String parseGateway(final Object linkProperties)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        @SuppressWarnings("unchecked")
        final Collection<Object> routes = (Collection<Object>) resolveMethod(linkProperties, "getRoutes");
        final InetAddress gateway = (InetAddress) resolveMethod(routes.iterator().next(), "getGateway");
        return gateway.getHostAddress();
    }

    private static String parseIpAddress(final Object linkProperties)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        @SuppressWarnings("unchecked")
        final Collection<Object> linkAddresses = (Collection<Object>) resolveMethod(linkProperties, "getLinkAddresses");
        for (final Object linkAddress : linkAddresses) {
            final String address = linkAddress.toString();
            if (!address.contains(":")) { // IPv4
                return address.split("/")[0];
            }
        }
        return null;
    }

    /**
     * Calls a public no-argument method by name. getMethod does not find non-public methods, and
     * the result is returned as an untyped Object for the caller to cast.
     */
    private static Object resolveMethod(final Object target, final String name)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        return target.getClass().getMethod(name).invoke(target);
    }
}
