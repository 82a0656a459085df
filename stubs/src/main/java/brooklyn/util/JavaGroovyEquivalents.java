// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.util;

public class JavaGroovyEquivalents {
    private JavaGroovyEquivalents() {
    }

    /** The object's toString, or null for null (Groovy's {@code o?.toString()}). */
    public static String asString(Object o) {
        return (o == null) ? null : o.toString();
    }

}
