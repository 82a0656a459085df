// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event;

import java.util.List;

public interface Sensor<T> {
    Class<T> getType();
    String getTypeName();
    String getName();
    List<String> getNameParts();
    String getDescription();
}
