// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity;

import java.util.List;
import java.util.Map;

public interface Effector<T> {
    String getName();
    Class<T> getReturnType();
    /** Names of the parameters, in order. */
    List<String> getParameterNames();
    String getDescription();
    T call(Entity entity, Map<String, ?> args);
}
