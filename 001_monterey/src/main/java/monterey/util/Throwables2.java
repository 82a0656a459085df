package monterey.util;

/**
 * Helpers for walking exception cause chains.
 */
public class Throwables2 {
    /** Returns the first throwable in the cause chain of t that is of the given type, or null. */
    public static <T extends Throwable> T getFirstThrowableOfType(Throwable t, Class<T> type) {
        for (Throwable c = t; c != null; c = (c.getCause() == c ? null : c.getCause())) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
        }
        return null;
    }
}
