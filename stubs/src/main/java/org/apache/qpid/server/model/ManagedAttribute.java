// Stand-in for the broker host: marks the getter of an attribute; its default applies when none is given.
package org.apache.qpid.server.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ManagedAttribute
{
    String defaultValue() default "";

    boolean immutable() default false;

    String[] validValues() default {};
}
