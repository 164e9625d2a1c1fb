/*
 * Calls bean getters and setters through Function and BiConsumer objects built once per Method
 * with LambdaMetafactory, and falls back to reflective Method.invoke when building or calling them
 * throws. Built invokers are kept in two static maps keyed by Method. Lookups read these maps
 * without locking, while the synchronized create methods copy the current map, add one entry and
 * publish the copy through a volatile field.
 */
package io.eltatia.logger.helper;

import java.lang.invoke.CallSite;
import java.lang.invoke.LambdaMetafactory;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

public class BeanInvoker {
    /**
     * Produces a Function whose apply(Object) calls the getter on its argument; the erased
     * Object(Object) signature lets one Function type serve every getter.
     */
    private static synchronized Function<Object, Object> createGetter(final Method method) throws Throwable {
        final MethodHandles.Lookup lookup = MethodHandles.lookup();
        final MethodHandle target = lookup.unreflect(method);
        final CallSite site = LambdaMetafactory.metafactory(lookup, "apply", MethodType.methodType(Function.class),
                MethodType.methodType(Object.class, Object.class), target, target.type());

        @SuppressWarnings("unchecked")
        final Function<Object, Object> getterFunc = (Function<Object, Object>) site.getTarget().invoke();

        // The copy is filled before it is assigned, so lock-free readers in getGetterInvoker never
        // see a half-updated map.
        final Map<Method, Function<Object, Object>> getterMethodsCopy = new HashMap<>(getterMethods);
        getterMethodsCopy.put(method, getterFunc);
        getterMethods = getterMethodsCopy;
        return getterFunc;
    }

    private static synchronized BiConsumer<Object, Object> createSetter(final Method method) throws Throwable {
        final MethodHandles.Lookup lookup = MethodHandles.lookup();
        final MethodHandle target = lookup.unreflect(method);
        final CallSite site = LambdaMetafactory.metafactory(lookup, "accept", MethodType.methodType(BiConsumer.class),
                MethodType.methodType(void.class, Object.class, Object.class), target, target.type());

        @SuppressWarnings("unchecked")
        final BiConsumer<Object, Object> setterBiCons = (BiConsumer<Object, Object>) site.getTarget().invokeExact();

        final Map<Method, BiConsumer<Object, Object>> setterMethodsCopy = new HashMap<>(setterMethods);
        setterMethodsCopy.put(method, setterBiCons);
        setterMethods = setterMethodsCopy;
        return setterBiCons;
    }

    private static volatile Map<Method, Function<Object, Object>> getterMethods = Collections.emptyMap();

    /**
     * A cache hit costs one unlocked read; only a miss takes the class lock in createGetter, and
     * any Throwable from building the invoker is wrapped in RuntimeException.
     */
    private static Function<Object, Object> getGetterInvoker(final Method method) {
        Function<Object, Object> getterFunc = getterMethods.get(method);
        if (getterFunc == null) {
            try {
                getterFunc = createGetter(method);
            } catch (final Throwable e) {
                throw new RuntimeException(e);
            }
        }
        return getterFunc;
    }

    private static volatile Map<Method, BiConsumer<Object, Object>> setterMethods = new HashMap<>();

    private static BiConsumer<Object, Object> getSetterInvoker(final Method method) {
        BiConsumer<Object, Object> setterBiCons = setterMethods.get(method);
        if (setterBiCons == null) {
            try {
                setterBiCons = createSetter(method);
            } catch (final Throwable e) {
                throw new RuntimeException(e);
            }
        }
        return setterBiCons;
    }

    /**
     * Any Throwable, including one thrown by the getter itself, leads to a reflective retry, so a
     * getter that throws runs twice.
     */
    public static Object invokeGetter(final Method method, final Object source) {
        try {
            return getGetterInvoker(method).apply(source);
        } catch (final Throwable e) {
            try {
                return method.invoke(source);
            } catch (IllegalAccessException | InvocationTargetException e1) {
                new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * If the reflective retry fails with an access or invocation error, the first failure is the
     * one wrapped and thrown, not the reflective one.
     */
    public static void invokeSetter(final Method method, final Object source, final Object arg) {
        try {
            getSetterInvoker(method).accept(source, arg);
        } catch (final Throwable e) {
            try {
                method.invoke(source, arg);
            } catch (IllegalAccessException | InvocationTargetException e1) {
                throw new RuntimeException(e);
            }
        }
    }
}
