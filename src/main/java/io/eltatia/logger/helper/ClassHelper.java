/*
 * Collects, by reflection, a class's fields, no-argument getters and one-argument setters into
 * maps keyed by property name, and caches the getter maps per class. Declared members are scanned
 * before public ones, which include inherited members, and putIfAbsent keeps the first entry for
 * each name. A member declared on the class therefore wins over an inherited one with the same
 * name. The getter cache is copy-on-write: getGetters reads it without a lock and
 * copyAndAddGetters rebuilds it under the class lock.
 */
package io.eltatia.logger.helper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ClassHelper {
    private ClassHelper() {
    }

    /**
     * Static and final fields are skipped, and each kept field is keyed by its own name.
     */
    public static final Map<String, Field> getFields(final Class<?> clazz) {
        final Map<String, Field> fields = new LinkedHashMap<>();
        putFields(fields, clazz.getDeclaredFields());
        putFields(fields, clazz.getFields());
        return fields;
    }

    private static final void putFields(final Map<String, Field> fieldsMap, final Field[] fields) {
        String fieldName;
        for (final Field field : fields) {
            if (Void.class.equals(field.getClass())
                    || Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) {
                continue;
            }
            fieldName = field.getName();
            fieldsMap.putIfAbsent(fieldName, field);
        }
    }

    /**
     * Lowercases the one character at start and appends the rest: "getUserName" with start 3 gives
     * "u" + "serName" = "userName". The post-increment makes the second substring begin at
     * start+1. The result is null when nothing follows the prefix, so a method named exactly "get"
     * is stored under the null key.
     */
    public static final String parseFieldName(String methodName, int start) {
        return methodName != null && methodName.length() > start
                ? methodName.substring(start++, start).toLowerCase() + methodName.substring(start) : null;
    }

    public static final Map<String, Method> initGetters(final Class<?> clazz) {
        final Map<String, Method> methods = new LinkedHashMap<>();
        putGetters(methods, clazz.getDeclaredMethods());
        putGetters(methods, clazz.getMethods());
        return methods;
    }

    private static final void putGetters(final Map<String, Method> methodsMap,
                                         final Method[] methods) {
        String methodName;
        for (final Method method : methods) {
            // Only public, non-static, non-final methods with no parameters qualify; methods whose
            // return type is Void are also dropped.
            if (Void.class.equals(method.getReturnType())
                    || Modifier.isStatic(method.getModifiers()) || Modifier.isFinal(method.getModifiers())
                    || !Modifier.isPublic(method.getModifiers()) || method.getParameterCount() > 0) {
                continue;
            }
            methodName = method.getName();
            if (methodName.startsWith("get")) {
                methodName = parseFieldName(methodName, 3);
                methodsMap.putIfAbsent(methodName, method);
            } else if (methodName.startsWith("is") && (Boolean.class.equals(method.getReturnType())
                    || boolean.class.equals(method.getReturnType()))) {
                methodName = parseFieldName(methodName, 2);
                methodsMap.putIfAbsent(methodName, method);
            }
        }
    }

    /**
     * Unlike the getter maps, setter maps are rebuilt on every call and not cached.
     */
    public static final Map<String, Method> initSetters(final Class<?> clazz) {
        final Map<String, Method> methods = new LinkedHashMap<>();
        putSetters(methods, clazz.getDeclaredMethods());
        putSetters(methods, clazz.getMethods());
        return methods;
    }

    private static final void putSetters(final Map<String, Method> methodsMap,
                                         final Method[] methods) {
        String methodName;
        for (final Method method : methods) {
            if (Void.class.equals(method.getReturnType())
                    || Modifier.isStatic(method.getModifiers()) || Modifier.isFinal(method.getModifiers())
                    || !Modifier.isPublic(method.getModifiers()) || method.getParameterCount() != 1) {
                continue;
            }
            methodName = method.getName();
            if (methodName.startsWith("set")) {
                methodName = parseFieldName(methodName, 3);
                methodsMap.putIfAbsent(methodName, method);
            }
        }
    }

    private static Map<Class<?>, Map<String, Method>> usableMethods = Collections.emptyMap();

    public static Map<String, Method> getGetters(final Class<?> clazz) {
        Map<String, Method> methods = usableMethods.get(clazz);
        if (methods == null) {
            methods = copyAndAddGetters(clazz);
        }
        return methods;
    }

    /**
     * The cache is checked again under the lock, so two threads that miss at the same moment build
     * the map only once. The new per-class map is stored unmodifiable inside a fresh copy of the
     * cache.
     */
    private static synchronized Map<String, Method> copyAndAddGetters(final Class<?> clazz) {
        Map<String, Method> methods = usableMethods.get(clazz);
        if (methods == null) {
            methods = initGetters(clazz);
            final Map<Class<?>, Map<String, Method>> copyUsableMethods = new HashMap<>(usableMethods);
            copyUsableMethods.put(clazz, Collections.unmodifiableMap(methods));
            usableMethods = Collections.unmodifiableMap(copyUsableMethods);
        }
        return methods;
    }
}
