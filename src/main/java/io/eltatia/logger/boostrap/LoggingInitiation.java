/*
 * Attaches a Byte Buddy agent to the running JVM and rebases every non-interface class whose name
 * lacks "$$". Methods carrying the Logging annotation, or declared in a type that carries it, are
 * then delegated to LoggingProxyInterceptor. The retransformation strategy lets classes that are
 * already loaded be rewritten as well. The custom type strategy keeps each original body under a
 * suffixed name, so the interceptor can still call it. premain installs all of this once; later
 * calls only print a notice.
 */
package io.eltatia.logger.boostrap;

import io.eltatia.logger.annotation.Logging;

import java.security.ProtectionDomain;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.description.method.MethodDescription;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.ClassFileLocator;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.dynamic.scaffold.inline.MethodNameTransformer;
import net.bytebuddy.implementation.MethodDelegation;
import net.bytebuddy.matcher.ElementMatcher;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.utility.JavaModule;

public final class LoggingInitiation {

    /**
     * Appended to the name of each rebased original method, so every renamed body gets the same
     * recognisable suffix.
     */
    public static final String MethodSuffixing = "_proxy_$_eltatia_$_io_$";
    public static final String AddedMethodSuffixing = "$" + MethodSuffixing;

    /**
     * Read and set only inside the synchronized premain, so concurrent or repeated calls install
     * the agent at most once.
     */
    private static boolean isReady = false;


    public static synchronized void premain(String agentArgs) {
        if (isReady) {
            System.out.println("Eltatia Logging has initiated");
            return;
        }
        isReady = true;
        new AgentBuilder.Default()
                .with(AgentBuilder.RedefinitionStrategy.RETRANSFORMATION)
                .with(EltatiaMethodSuffixingRebase)
                .type(ElementMatchers.<TypeDescription>any()
                        .and(ElementMatchers.not(ElementMatchers.isInterface()))
                        .and(ElementMatchers.not(ElementMatchers.nameContains("$$")))
                )
                .transform((builder, typeDescription, classLoader, module, protectionDomain) -> {
                    return builder
                            .method(new ElementMatcher<MethodDescription>() {

                                @Override
                                public boolean matches(MethodDescription target) {
                                    // A method matches on its own Logging annotation or else on
                                    // one on the erasure of its declaring type. Annotating a class
                                    // therefore intercepts its methods that reach this matcher.
                                    if (target.getDeclaredAnnotations().isAnnotationPresent(Logging.class)) {
                                        return true;
                                    }
                                    if (target.getDeclaringType().asErasure().getDeclaredAnnotations().isAnnotationPresent(Logging.class)) {
                                        return true;
                                    }
                                    return false;
                                }

                            })
                            .intercept(MethodDelegation.to(LoggingProxyInterceptor.class));
                })
                .installOn(ByteBuddyAgent.install());
    }

    /**
     * Ignores the name transformer Byte Buddy passes in and rebases with the fixed suffix above,
     * so renamed methods get a predictable name.
     */
    static AgentBuilder.TypeStrategy EltatiaMethodSuffixingRebase = new AgentBuilder.TypeStrategy() {

        public DynamicType.Builder<?> builder(TypeDescription typeDescription, ByteBuddy byteBuddy, ClassFileLocator classFileLocator,
                                              MethodNameTransformer ignored, ClassLoader classLoader, JavaModule module, ProtectionDomain pd) {
            return byteBuddy.rebase(typeDescription, classFileLocator, new MethodNameTransformer.Suffixing(MethodSuffixing));
        }
    };

}
