package sk.dorvedor.slideshow.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds a map inline from alternating keys and values.
 */
public final class MapConstructor {

    private MapConstructor() {
    }

    /**
     * @param keysAndValues key1, value1, key2, value2, ...
     * @return modifiable map keeping the given order
     * @throws IllegalArgumentException for an odd number of arguments
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> create(final Object... keysAndValues) {
        // A null array throws NullPointerException here, and no arguments give an empty map.
        if (keysAndValues.length % 2 != 0) {
            throw new IllegalArgumentException("Keys and values must come in pairs");
        }
        final Map<K, V> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            // The casts are unchecked, so a wrong type fails only where the value is later used. A
            // repeated key keeps its first position and takes the last value.
            map.put((K) keysAndValues[i], (V) keysAndValues[i + 1]);
        }
        return map;
    }
}
