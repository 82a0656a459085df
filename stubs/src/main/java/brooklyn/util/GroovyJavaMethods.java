// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.util;

import java.util.Collection;
import java.util.Map;

/** Groovy operators for Java code. */
public class GroovyJavaMethods {
    private GroovyJavaMethods() {
    }

    /** Groovy's {@code preferred ?: fallback}. */
    public static Object elvis(Object preferred, Object fallback) {
        return truth(preferred) ? preferred : fallback;
    }

    /** Groovy truth: false for null, false, zero, empty strings, collections, maps and arrays. */
    public static boolean truth(Object o) {
        if (o == null) return false;
        if (o instanceof Boolean) return (Boolean) o;
        if (o instanceof Number) return ((Number) o).doubleValue() != 0;
        if (o instanceof CharSequence) return ((CharSequence) o).length() > 0;
        if (o instanceof Character) return ((Character) o) != 0;
        if (o instanceof Collection) return !((Collection<?>) o).isEmpty();
        if (o instanceof Map) return !((Map<?, ?>) o).isEmpty();
        if (o.getClass().isArray()) return java.lang.reflect.Array.getLength(o) > 0;
        return true;
    }
}
