/*
 * Marks a type, method or constructor with logging options that stay readable through reflection
 * at run time; LoggingUnit.Builder.builder(Logging) copies each element into a LoggingUnit.
 */
package io.eltatia.logger.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.CONSTRUCTOR})
public @interface Logging {

    boolean parameters() default true;

    boolean returns() default true;

    boolean returnsAndParameters() default false;

    boolean reset() default false;

    // The empty default, like any blank step, becomes null once LoggingUnit.Builder copies it.
    String step() default "";

    Class<? extends Throwable>[] catchExceptions() default {Exception.class};

    boolean skipThrow() default false;

    int skipStacks() default 0;

    int skipRandom() default Integer.MAX_VALUE;


    String[] sanitizerPatterns() default {};

    boolean catchLogging() default false;

    Class<?>[] catchClasses() default {};

    String[] catchPackages() default {};

}
