/*
 * Logs a map, a template filled from two values and an exception through a logger built from the
 * classpath properties. It then starts the agent and registers an intercepter before Calculator is
 * first used, so the add call is woven. The provider is closed last.
 */
package demo;

import io.eltatia.logger.Logger;
import io.eltatia.logger.boostrap.LoggingInitiation;
import io.eltatia.logger.boostrap.LoggingMethodIntercepter;
import io.eltatia.logger.provider.LoggerFactory;

import java.util.Map;

public class Example {

    public static void main(String[] args) throws Exception {
        // reads eltatia_logger.properties from the classpath
        Logger logger = LoggerFactory.getLogger();
        logger.log(Map.of("user", "alice", "items", 3));
        logger.text("order {} shipped to {}", 42, "Berlin");
        logger.exception(new IllegalStateException("out of stock"));

        // weave @Logging classes loaded from now on
        LoggingInitiation.premain(null);
        new LoggingMethodIntercepter(LoggerFactory.getLoggerProvider());
        System.out.println("add returned " + new Calculator().add(2, 3));

        LoggerFactory.getLoggerProvider().close();
    }
}
