// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.util;

import java.util.LinkedHashMap;
import java.util.Map;

public class MutableMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    public MutableMap() {
    }

    public MutableMap(Map<? extends K, ? extends V> source) {
        super(source);
    }

    public static <K, V> MutableMap<K, V> of() {
        return new MutableMap<K, V>();
    }

    public static <K, V> MutableMap<K, V> of(K k1, V v1) {
        MutableMap<K, V> result = new MutableMap<K, V>();
        result.put(k1, v1);
        return result;
    }

    public static <K, V> MutableMap<K, V> of(K k1, V v1, K k2, V v2) {
        MutableMap<K, V> result = of(k1, v1);
        result.put(k2, v2);
        return result;
    }

    public static <K, V> MutableMap<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3) {
        MutableMap<K, V> result = of(k1, v1, k2, v2);
        result.put(k3, v3);
        return result;
    }

    public static <K, V> MutableMap<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4) {
        MutableMap<K, V> result = of(k1, v1, k2, v2, k3, v3);
        result.put(k4, v4);
        return result;
    }

    public static <K, V> MutableMap<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5) {
        MutableMap<K, V> result = of(k1, v1, k2, v2, k3, v3, k4, v4);
        result.put(k5, v5);
        return result;
    }

    public static <K, V> MutableMap<K, V> copyOf(Map<? extends K, ? extends V> source) {
        return new MutableMap<K, V>(source);
    }
}
