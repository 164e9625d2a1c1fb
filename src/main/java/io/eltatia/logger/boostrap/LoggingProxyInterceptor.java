/*
 * Serves as Byte Buddy's delegation target for each matched method. The registered
 * LoggingMethodIntercepter decides through getInterceptStep whether to log, and a null step runs
 * the original body through the super call unchanged. The static intercepter must be set, by
 * constructing a LoggingMethodIntercepter, before any matched method runs.
 */
package io.eltatia.logger.boostrap;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import net.bytebuddy.implementation.bind.annotation.AllArguments;
import net.bytebuddy.implementation.bind.annotation.Origin;
import net.bytebuddy.implementation.bind.annotation.RuntimeType;
import net.bytebuddy.implementation.bind.annotation.SuperCall;

public final class LoggingProxyInterceptor {

    public static LoggingMethodIntercepter theLoggerMethodIntercepter;

    public static void setLoggerMethodIntercepter(LoggingMethodIntercepter loggerMethodIntercepter) {
        theLoggerMethodIntercepter = loggerMethodIntercepter;
    }

    @RuntimeType
    public static Object intercept(@SuperCall Callable<?> superCall, @Origin Method method, @AllArguments Object[] args) throws Throwable {
        String step = theLoggerMethodIntercepter.getInterceptStep(method);
        if (step == null) {
            return superCall.call();
        }
        theLoggerMethodIntercepter.interceptBefore(step, method, args);
        Object returned;
        try {
            returned = superCall.call();
            theLoggerMethodIntercepter.interceptAfter(step, returned, method, args);
            return returned;
        } catch (Throwable thrown) {
            theLoggerMethodIntercepter.interceptThrowable(step, method, thrown);
            return null;
        }
    }

}
