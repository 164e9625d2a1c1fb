/*
 * Keeps a per-Method registry of LoggingUnit settings and uses it on each intercepted call to
 * decide whether to log and under which step label. It records parameters, return values and
 * exceptions through the provider's InternalLogger. Registration methods are synchronized and swap
 * in fresh unmodifiable copies of the shared maps, so the call path reads them without locking. A
 * method seen for the first time is registered lazily by getInterceptStep, and the step it returns
 * is passed on to interceptBefore, interceptAfter and interceptThrowable.
 */
package io.eltatia.logger.boostrap;

import io.eltatia.logger.InternalLogger;
import io.eltatia.logger.Logger;
import io.eltatia.logger.PreDefinition;
import io.eltatia.logger.annotation.LoggingUnit;
import io.eltatia.logger.helper.LoggingUnitMethodHelper;
import io.eltatia.logger.helper.MethodHelper;
import io.eltatia.logger.provider.LoggerProvider;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

public class LoggingMethodIntercepter {

    protected InternalLogger logger;
    protected LoggerProvider eltatiaLoggerProvider;

    public LoggingMethodIntercepter(LoggerProvider eltatiaLoggerProvider) {
        // Points the static proxy hook at this instance, so the most recently constructed
        // intercepter serves every intercepted call.
        LoggingProxyInterceptor.setLoggerMethodIntercepter(this);
        this.eltatiaLoggerProvider = eltatiaLoggerProvider;
        logger = eltatiaLoggerProvider.getInternalLogger();
    }

    /**
     * Shared by all instances. After the first registration it is an unmodifiable copy, replaced
     * wholesale under the instance lock, so readers on the call path never see a half-updated map.
     */
    protected static Map<Method, LoggingUnit> targetMethods = new HashMap<Method, LoggingUnit>();

    public static Map<Method, LoggingUnit> getTargetMethods() {
        return targetMethods;
    }

    public Logger getLogger() {
        return logger;
    }

    /**
     * Rebuilds a fresh unit from each registered method's annotations instead of reusing the
     * stored one, and parses it without merging. It keeps only methods that get a fixed step,
     * meaning those with no catch options and skipStacks below 1. Parsing also registers sanitizer
     * patterns again.
     */
    public Map<Method, LoggingUnit> getOnTargetMethods() {
        Map<Method, LoggingUnit> onTargetMethods = new HashMap<Method, LoggingUnit>();
        if (targetMethods != null)
            for (Method method : targetMethods.keySet()) {
                LoggingUnit loggingUnit = LoggingUnitMethodHelper.createLoggingUnitsFromMethod(method);
                if (loggingUnit == null) {
                    continue;
                }
                parseLoggingUnit(method, loggingUnit, null);
                if (loggingUnit.getStep() == null) {
                    continue;
                }
                onTargetMethods.put(method, loggingUnit);
            }
        return onTargetMethods;
    }

    public synchronized void addTargetMethods(Map<Method, LoggingUnit> newMethods) {
        if (newMethods != null)
            for (Method method : newMethods.keySet()) {
                addTargetMethod(method, newMethods.get(method));
            }
    }

    /**
     * Marks methods already looked up that have no logging unit. Because it is invalid,
     * getInterceptStep returns null for them without re-reading annotations on each call.
     */
    private final static LoggingUnit InvalidLoggingUnit = LoggingUnit.Builder().valid(false).build();

    /**
     * A null unit is derived from the method's annotations. If that also yields null, the sentinel
     * is stored, so the method is not examined again.
     */
    public synchronized void addTargetMethod(Method method, LoggingUnit loggingUnit) {
        if (loggingUnit == null) {
            loggingUnit = LoggingUnitMethodHelper.createLoggingUnitsFromMethod(method);
        }
        if (loggingUnit != null) {
            // Merges into any unit already registered for the method, so repeated registration
            // widens its catch settings instead of replacing them; the shared InvalidLoggingUnit is
            // replaced, never merged into.
            LoggingUnit existingLoggingUnit = targetMethods.get(method);
            loggingUnit = parseLoggingUnit(method, loggingUnit, existingLoggingUnit == InvalidLoggingUnit ? null : existingLoggingUnit);
            Map<Method, LoggingUnit> copiedTargetMethods = new HashMap<Method, LoggingUnit>(targetMethods);
            copiedTargetMethods.put(method, loggingUnit);
            targetMethods = Collections.unmodifiableMap(copiedTargetMethods);
        } else {
            Map<Method, LoggingUnit> copiedTargetMethods = new HashMap<Method, LoggingUnit>(targetMethods);
            copiedTargetMethods.put(method, InvalidLoggingUnit);
            targetMethods = Collections.unmodifiableMap(copiedTargetMethods);
        }

    }

    /**
     * Checks and normalises a unit before it is stored. A negative skipStacks throws, and the unit
     * counts as valid only when it logs parameters, returns or both. When an existing unit is
     * given, that unit is updated in place and returned, so the stored instance keeps its
     * identity.
     */
    private LoggingUnit parseLoggingUnit(Method method, LoggingUnit loggingUnit, LoggingUnit existingLoggingUnit) {

        if (loggingUnit.getSkipStacks() < 0) {
            throw new RuntimeException("skipStacks[" + loggingUnit.getSkipStacks() + "] for [" + method.getDeclaringClass().getName() + "." + method.getName()
                    + "] must be greater than 0");
        }
        loggingUnit.setValid(loggingUnit.getParameters() || loggingUnit.getReturns() || loggingUnit.getReturnsAndParameters());
        if (existingLoggingUnit != null) {
            existingLoggingUnit.setValid(loggingUnit.getValid());
            existingLoggingUnit.setSkipStacks(loggingUnit.getSkipStacks());
            // Catch sets are unioned, not replaced: existing catchClasses {A} merged with new {B}
            // become {A, B}, while a null new set leaves the existing one untouched.
            if (loggingUnit.getCatchClasses() != null) {
                if (existingLoggingUnit.getCatchClasses() != null) {
                    Set<Class<?>> classes = new HashSet<Class<?>>();
                    classes.addAll(existingLoggingUnit.getCatchClasses());
                    classes.addAll(loggingUnit.getCatchClasses());
                    existingLoggingUnit.setCatchClasses(Collections.unmodifiableSet(classes));
                } else {
                    existingLoggingUnit.setCatchClasses(loggingUnit.getCatchClasses());
                }
            }
            if (loggingUnit.getCatchPackages() != null) {
                if (existingLoggingUnit.getCatchPackages() != null) {
                    Set<String> packages = new HashSet<String>();
                    packages.addAll(existingLoggingUnit.getCatchPackages());
                    packages.addAll(loggingUnit.getCatchPackages());
                    existingLoggingUnit.setCatchPackages(Collections.unmodifiableSet(packages));
                } else {
                    existingLoggingUnit.setCatchPackages(loggingUnit.getCatchPackages());
                }
            }
            loggingUnit = existingLoggingUnit;
        }

        // With no catch option and skipStacks 0, the logged line cannot depend on the caller, so
        // it is computed once here from the method itself. Interface methods have no body line, so
        // they must name a catch option or a positive skipStacks.
        if (!loggingUnit.getCatchLogging() && loggingUnit.getCatchClasses() == null && loggingUnit.getCatchPackages() == null && loggingUnit.getSkipStacks() < 1) {
            if (method.getDeclaringClass().isInterface()) {
                throw new RuntimeException(
                        "The interface[" + method.getDeclaringClass().getName() + "] requires catchClasses/catchPackages or skipStacks>0");
            } else {
                String step = MethodHelper.aquireLineOfCodeOnMethod(eltatiaLoggerProvider.getLoggerConfiguration().getLogLight(), method);
                loggingUnit.setStep(step);
            }
        }
        if (loggingUnit.getSkipRandom() < 0) {
            loggingUnit.setValid(false);
        }
        // Runs on every parse, merges included, so the patterns of each registration are added.
        eltatiaLoggerProvider.getSerializer().getSanitizerBuilder().addSanitizerPatterns(loggingUnit);
        return loggingUnit;
    }

    public void addClasses(LoggingUnit defaultLogUnit, Class<?>... clazzes) {
        addTargetMethods(LoggingUnitMethodHelper.searchForLoggingUnits(defaultLogUnit, clazzes));
    }

    public void addClasses(LoggingUnit defaultLogUnit, String... packages) {
        addTargetMethods(LoggingUnitMethodHelper.searchForLoggingUnits(defaultLogUnit, packages));
    }

    public interface MethodInvoker<T> {

        public Object invoke() throws Throwable;

        public Method getMethod();

        public Object[] getArguments();

    }

    /**
     * Follows the same flow as LoggingProxyInterceptor.intercept, for callers that wrap the call
     * themselves. Here interceptAfter also runs after a throwable that interceptThrowable
     * swallowed because skipThrow is set. In that case a null return is logged and null is
     * returned.
     */
    public Object invoke(MethodInvoker<?> methodInvoker) throws Throwable {
        String step = getInterceptStep(methodInvoker.getMethod());
        if (step == null) {
            return methodInvoker.invoke();
        }
        interceptBefore(step, methodInvoker.getMethod(), methodInvoker.getArguments());
        Object retVal = null;
        try {
            retVal = methodInvoker.invoke();
        } catch (Throwable throwable) {
            interceptThrowable(step, methodInvoker.getMethod(), throwable);
        }
        interceptAfter(step, retVal, methodInvoker.getMethod(), methodInvoker.getArguments());
        return retVal;
    }

    private static Map<Method, String> cachedSteps = new HashMap<Method, String>();

    /**
     * With skipStacks above 0 the step is the line found that many frames up the current stack. If
     * none is found, or skipStacks is 0, it falls back to the method's own line.
     */
    private synchronized String getStep(Method method, LoggingUnit loggingUnit) {
        String step = null;
        if (loggingUnit.getSkipStacks() > 0) {
            step = MethodHelper.aquireLineOfCode(loggingUnit.getSkipStacks(), eltatiaLoggerProvider.getLoggerConfiguration().getLogLight());
        }
        if (step == null) {
            step = MethodHelper.aquireLineOfCodeOnMethod(eltatiaLoggerProvider.getLoggerConfiguration().getLogLight(), method);
        }
        // A step read from the caller's stack differs per call site, so only the method's own line
        // is cached.
        if (loggingUnit.getSkipStacks() > 0) {
            return step;
        }
        Map<Method, String> copyCachedSteps = new HashMap<Method, String>(cachedSteps);
        copyCachedSteps.put(method, step);
        cachedSteps = Collections.unmodifiableMap(copyCachedSteps);
        return step;
    }

    /**
     * Returns the label under which this call is logged, or null to run the method untouched.
     * Because a new method is registered here, intercepted methods need no prior addClasses call.
     */
    public String getInterceptStep(Method method) {
        LoggingUnit loggingUnit = targetMethods.get(method);
        if (loggingUnit == null) {
            addTargetMethod(method, null);
            loggingUnit = targetMethods.get(method);
        }
        if (!loggingUnit.getValid()) {
            return null;
        }
        // Sampling compares skipRandom with a draw in [0, Integer.MAX_VALUE) and logs the call
        // only when the draw does not exceed it. For example, skipRandom = Integer.MAX_VALUE / 2
        // logs about half the calls, and Integer.MAX_VALUE turns sampling off.
        if (loggingUnit.getSkipRandom() < Integer.MAX_VALUE && loggingUnit.getSkipRandom() < ThreadLocalRandom.current().nextInt(Integer.MAX_VALUE)) {
            return null;
        }
        // A fixed step set at registration wins. Otherwise the caller's line is searched for by
        // logging method, then by catch classes, then by catch packages. Only then does it fall
        // back to the cached or freshly computed step.
        String step = loggingUnit.getStep();
        if (step == null) {
            if (loggingUnit.getCatchLogging()) {
                step = MethodHelper.aquireLineOfCodeLoggingMethod(loggingUnit.getSkipStacks(), eltatiaLoggerProvider.getLoggerConfiguration().getLogLight());
            }
            if (step == null) {
                if (loggingUnit.getCatchClasses() != null) {
                    step = MethodHelper.aquireLineOfCode(loggingUnit.getSkipStacks(), eltatiaLoggerProvider.getLoggerConfiguration().getLogLight(),
                            loggingUnit.getCatchClasses());
                }
                if (step == null) {
                    if (loggingUnit.getCatchPackages() != null) {
                        step = MethodHelper.aquireLineOfCodeByPackages(loggingUnit.getSkipStacks(), eltatiaLoggerProvider.getLoggerConfiguration().getLogLight(),
                                loggingUnit.getCatchPackages());
                    }
                    if (step == null) {
                        step = cachedSteps.get(method);
                        if (step == null) {
                            step = getStep(method, loggingUnit);
                        }
                    }
                }
            }
        }
        return step;
    }

    public void interceptBefore(String step, Method method, Object[] args) {
        LoggingUnit loggingUnit = targetMethods.get(method);
        if (loggingUnit.getReset()) {
            logger.reset();
        }
        if (loggingUnit.getParameters()) {
            Object param = LoggingUnitMethodHelper.parseMethod(method, args);
            logger.snap(null, loggingUnit.getType(), step, param);
        }
    }

    public void interceptAfter(String step, Object retVal, Method method, Object[] args) {
        LoggingUnit loggingUnit = targetMethods.get(method);
        // returnsAndParameters takes precedence, so when it is set, returns is not consulted and
        // only one yield is written.
        if (loggingUnit.getReturnsAndParameters()) {
            Object param = LoggingUnitMethodHelper.parseMethod(method, args);
            logger.yield(null, loggingUnit.getType(), step, retVal, param);
        } else if (loggingUnit.getReturns()) {
            logger.yield(null, loggingUnit.getType(), step, retVal);
        }
    }

    public void interceptThrowable(String step, Method method, Throwable throwable) throws Throwable {
        LoggingUnit loggingUnit = targetMethods.get(method);
        // The first configured class that the throwable is an instance of decides the outcome: the
        // throwable is logged as EXCEP, then rethrown unless skipThrow is set. With skipThrow set,
        // the method returns normally.
        if (loggingUnit.getCatchExceptions() != null)
            for (Class<? extends Throwable> exceptionClass : loggingUnit.getCatchExceptions()) {
                if (exceptionClass.isInstance(throwable)) {
                    logger.yield(null, PreDefinition.TYPE.EXCEP, step, throwable);
                    if (!loggingUnit.getSkipThrow()) {
                        throw throwable;
                    } else {
                        return;
                    }
                }
            }
        // exceptions not configured for catching are propagated
        throw throwable;
    }

}
