/*
 * Wraps an slf4j logger and formats messages with String.format only when the target level is
 * enabled, so disabled levels cost no formatting. The error methods skip the level check and
 * always format and log.
 */
package monterey.logging;

/**
 * Logger taking String.format patterns, writing through slf4j.
 */
public class Logger {
    private final org.slf4j.Logger delegate;

    Logger(org.slf4j.Logger delegate) {
        this.delegate = delegate;
    }

    /**
     * With no arguments the message is passed through untouched, so a '%' in it is not parsed as a
     * pattern. With arguments, a pattern that does not match them throws from String.format inside
     * the logging call.
     */
    private static String format(String msg, Object... args) {
        return args.length == 0 ? msg : String.format(msg, args);
    }

    public boolean isTraceEnabled() {
        return delegate.isTraceEnabled();
    }

    public boolean isDebugEnabled() {
        return delegate.isDebugEnabled();
    }

    public void trace(String msg, Object... args) {
        if (delegate.isTraceEnabled()) delegate.trace(format(msg, args));
    }

    public void debug(String msg, Object... args) {
        if (delegate.isDebugEnabled()) delegate.debug(format(msg, args));
    }

    public void info(String msg, Object... args) {
        if (delegate.isInfoEnabled()) delegate.info(format(msg, args));
    }

    public void warn(String msg, Object... args) {
        if (delegate.isWarnEnabled()) delegate.warn(format(msg, args));
    }

    public void warn(Throwable t, String msg, Object... args) {
        // The throwable goes to slf4j as its own argument, so its stack trace is logged rather
        // than formatted into the message text.
        if (delegate.isWarnEnabled()) delegate.warn(format(msg, args), t);
    }

    public void error(String msg, Object... args) {
        delegate.error(format(msg, args));
    }

    public void error(Throwable t, String msg, Object... args) {
        delegate.error(format(msg, args), t);
    }
}
