// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.config;

public interface ConfigKey<T> {
    String getName();
    Class<T> getType();
    String getTypeName();
    String getDescription();
    T getDefaultValue();
    boolean hasDefaultValue();
}
