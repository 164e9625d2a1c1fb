/*
 * Keeps one process-wide LoggerProvider, built on first use from the classpath properties file,
 * and caches the blocking and async loggers taken from it. Every getter and setLoggerProvider is
 * synchronized on the class, so these static fields are read and replaced under one lock; close is
 * not. getLogger picks the async or blocking logger from the provider's configuration. Replacing
 * the provider rebinds whichever loggers are already cached, and close shuts down loggers, then
 * the provider, and clears all three fields.
 */
package io.eltatia.logger.provider;

import io.eltatia.logger.Logger;
import io.eltatia.logger.provider.io.LogDispatcher;

import java.io.Closeable;
import java.io.IOException;

public final class LoggerFactory implements Closeable {

    static private LoggerProvider loggerProvider;
    static private BlockingLogger blockingLogger;
    static private AsyncLogger asyncLogger;
    public static final String DefaultPropertiesFile = "eltatia_logger.properties";

    public static final synchronized BlockingLogger getBlockingLogger() {
        // Builds the provider first if needed, so the dereference below cannot hit a null field; a
        // failed read of the properties file surfaces here as a RuntimeException.
        getLoggerProvider();
        if (blockingLogger == null) {
            blockingLogger = loggerProvider.getBlockingLogger();
        }
        return blockingLogger;
    }

    public static final synchronized AsyncLogger getAsyncLogger() {
        getLoggerProvider();

        if (asyncLogger == null) {
            asyncLogger = loggerProvider.getAsyncLogger();
        }
        return asyncLogger;
    }

    public static final synchronized Logger getLogger() {
        getLoggerProvider();
        // Decided again on each call from the current provider's configuration, so after
        // setLoggerProvider the choice follows the new provider.
        if (loggerProvider.getLoggerConfiguration().getLogAsync()) {
            return getAsyncLogger();
        } else {
            return getBlockingLogger();
        }
    }

    public final static LoggerProvider getLoggerProvider() {
        return getLoggerProvider(null);
    }

    /**
     * The dispatcher only matters when no provider exists yet; once one is built, later calls
     * return it and ignore the argument.
     */
    public final static synchronized LoggerProvider getLoggerProvider(LogDispatcher logDispatcher) {
        if (loggerProvider == null) {
            try {
                // A null sanitizer builder makes the provider start from a fresh Sanitizer.Builder
                // holding only the configured patterns.
                loggerProvider = LoggerProvider.getProvider(DefaultPropertiesFile, null, logDispatcher);
            } catch (IOException ioe) {
                // Wrapped unchecked so the no-argument getters need no throws clause.
                throw new RuntimeException(ioe);
            }
        }
        return loggerProvider;
    }

    public final static synchronized void setLoggerProvider(LoggerProvider provider) {
        // Cached loggers are kept and pointed at the new provider rather than recreated.
        loggerProvider = provider;
        if (blockingLogger != null) {
            blockingLogger.setLoggerProvider(provider);
        }
        if (asyncLogger != null) {
            asyncLogger.setLoggerProvider(provider);
        }
        // Makes sure a logger for the provider's async setting exists; with a null provider, this
        // call first rebuilds one from the default properties file.
        getLogger();
    }

    /**
     * Loggers are closed before the provider whose output they write to.
     */
    public void close() throws IOException {
        if (blockingLogger != null) {
            blockingLogger.close();
        }
        if (asyncLogger != null) {
            asyncLogger.close();
        }
        if (loggerProvider != null) {
            loggerProvider.close();
        }
        // Cleared so a later getLogger builds a new provider instead of handing out closed ones.
        blockingLogger = null;
        asyncLogger = null;
        loggerProvider = null;

    }
}
