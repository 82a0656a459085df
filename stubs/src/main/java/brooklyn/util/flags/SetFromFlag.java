// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.util.flags;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that an entity sets from the constructor flag of this name (the field name when empty).
 * On a static config key (or attribute-sensor-and-config-key) the flag's value becomes that config.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SetFromFlag {
    String value() default "";
    /** When false, the flag may not be given as null. */
    boolean nullable() default true;
    /** When true, the field may not be changed once it has a (non-null) value. */
    boolean immutable() default false;
}
