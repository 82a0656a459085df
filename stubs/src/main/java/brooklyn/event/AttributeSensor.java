// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.event;

public interface AttributeSensor<T> extends Sensor<T> {
}
