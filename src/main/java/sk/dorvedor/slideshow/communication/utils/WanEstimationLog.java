/*
 * Keeps the six most recently reported WAN addresses and picks the one seen most often, unless an
 * override address is set. add and clear lock on the list; estimateWan returns the override first,
 * then null for an empty log, the only entry when there is one, or else the most frequent entry.
 */
package sk.dorvedor.slideshow.communication.utils;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import sk.dorvedor.slideshow.communication.address.IPAddress;

public class WanEstimationLog {
    private static final int MAX_ENTRIES = 6;

    private final LinkedList<IPAddress> wanAddresses = new LinkedList<>();
    private IPAddress overrideWanAddress;

    public void add(IPAddress ip) {
        synchronized (wanAddresses) {
            wanAddresses.add(ip);

            // The oldest entry is dropped, so only the six most recent reports count.
            if (wanAddresses.size() > MAX_ENTRIES) {
                wanAddresses.removeFirst();
            }
        }
    }

    /**
     * Clears all WAN addresses and override WAN address.
     */
    public void clear() {
        synchronized (wanAddresses) {
            wanAddresses.clear();
            overrideWanAddress = null;
        }
    }

    public IPAddress estimateWan() {
        // The field is read once into a local, so the null check and the return use the same
        // value.
        IPAddress overrideWan = overrideWanAddress;
        if (overrideWan != null) {
            return overrideWan;
        }

        synchronized (wanAddresses) {
            if (wanAddresses.isEmpty()) {
                return null;
            } else if (wanAddresses.size() > 1) {
                // calculate which address was used most
                Map<IPAddress, Integer> countMap = new HashMap<>();
                for (IPAddress wan : wanAddresses) {
                    Integer count = countMap.get(wan);
                    if (count == null) {
                        count = 1;
                    } else {
                        count++;
                    }
                    countMap.put(wan, count);
                }

                IPAddress current = null;
                int count = 0;
                // The strict > keeps the first maximum found in HashMap iteration order, so ties
                // follow that order; for A, B, A, C, A, B, A wins with a count of 3.
                for (Map.Entry<IPAddress, Integer> p : countMap.entrySet()) {
                    if (p.getValue() > count) {
                        count = p.getValue();
                        current = p.getKey();
                    }
                }

                return current;
            } else {
                return wanAddresses.get(0);
            }
        }
    }

    public void setOverrideWanAddress(IPAddress overrideWanAddress) {
        this.overrideWanAddress = overrideWanAddress;
    }
}
