// Stand-in for the broker host: marks a type of configured object.
package org.apache.qpid.server.model;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ManagedObject
{
    boolean category() default true;

    String type() default "";
}
