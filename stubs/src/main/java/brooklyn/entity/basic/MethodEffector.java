// Stand-in for the brooklyn management platform (not available here): only what 001_monterey calls.
package brooklyn.entity.basic;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.groovy.runtime.MethodClosure;

import brooklyn.entity.Effector;
import brooklyn.entity.Entity;
import brooklyn.util.exceptions.Exceptions;

/** An effector that calls, by reflection, the method of that name on the entity; arguments are matched by {@link NamedParameter} name. */
public class MethodEffector<T> implements Effector<T> {
    private final Method method;
    private final List<String> parameterNames;
    private final String description;

    public MethodEffector(Class<?> clazz, String methodName) {
        this.method = findMethod(clazz, methodName);
        List<String> names = new ArrayList<String>();
        Annotation[][] paramAnnotations = method.getParameterAnnotations();
        for (int i = 0; i < paramAnnotations.length; i++) {
            String name = "arg"+i;
            for (Annotation a : paramAnnotations[i]) {
                if (a instanceof NamedParameter) name = ((NamedParameter) a).value();
            }
            names.add(name);
        }
        this.parameterNames = Collections.unmodifiableList(names);
        Description d = method.getAnnotation(Description.class);
        this.description = (d != null) ? d.value() : methodName;
    }

    /** For a Groovy method reference such as {@code Actor.&terminate}. */
    public MethodEffector(MethodClosure methodClosure) {
        this(ownerClass(methodClosure), methodClosure.getMethod());
    }

    private static Class<?> ownerClass(MethodClosure methodClosure) {
        Object owner = methodClosure.getOwner();
        return (owner instanceof Class) ? (Class<?>) owner : owner.getClass();
    }

    private static Method findMethod(Class<?> clazz, String methodName) {
        Method found = null;
        for (Method m : clazz.getMethods()) {
            if (!m.getName().equals(methodName)) continue;
            if (m.isAnnotationPresent(Description.class)) return m;
            if (found == null) found = m;
        }
        if (found == null) {
            for (Class<?> c = clazz; c != null && found == null; c = c.getSuperclass()) {
                for (Method m : c.getDeclaredMethods()) {
                    if (m.getName().equals(methodName)) {
                        found = m;
                        break;
                    }
                }
            }
        }
        if (found == null) throw new IllegalArgumentException("No method "+methodName+" on "+clazz);
        return found;
    }

    @Override
    public String getName() {
        return method.getName();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Class<T> getReturnType() {
        return (Class<T>) method.getReturnType();
    }

    @Override
    public List<String> getParameterNames() {
        return parameterNames;
    }

    @Override
    public String getDescription() {
        return description;
    }

    /** Invokes the method on the entity, taking each parameter from args by name. */
    @SuppressWarnings("unchecked")
    @Override
    public T call(Entity entity, Map<String, ?> args) {
        Class<?>[] types = method.getParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            String name = parameterNames.get(i);
            if (args == null || !args.containsKey(name)) {
                throw new IllegalArgumentException("Missing argument "+name+" for effector "+getName()+" on "+entity);
            }
            values[i] = AbstractEntity.coerce(args.get(name), types[i]);
        }
        try {
            method.setAccessible(true);
            return (T) method.invoke(entity, values);
        } catch (InvocationTargetException e) {
            throw Exceptions.propagate(e.getCause());
        } catch (IllegalAccessException e) {
            throw Exceptions.propagate(e);
        }
    }

    @Override
    public String toString() {
        return "Effector("+getName()+parameterNames+")";
    }
}
