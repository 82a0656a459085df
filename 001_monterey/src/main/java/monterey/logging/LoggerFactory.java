package monterey.logging;

/**
 * Creates {@link Logger}s backed by slf4j.
 */
public class LoggerFactory {
    public Logger getLogger(Class<?> clazz) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(clazz));
    }
}
