/*
 * Builds the logging runtime from key/value settings: a classpath properties file becomes
 * Properties, then an unmodifiable string map, then parsed configuration objects passed to the
 * main constructor. That constructor checks the required settings, builds a sanitizing serializer
 * and sets up the output, which is a file stream, stdout, or a MultiplexOutputStream combining
 * both. One blocking and one async logger are created on demand, the async one registered with a
 * shared executor, and adding or removing outputs or a changed log head is pushed to whichever
 * loggers exist. close stops the loggers, waits for the executor, then flushes and closes the
 * output.
 */
package io.eltatia.logger.provider;

import io.eltatia.logger.InternalLogger;
import io.eltatia.logger.Logger;
import io.eltatia.logger.helper.ConfigurationHelper;
import io.eltatia.logger.model.AppNodeConfiguration;
import io.eltatia.logger.model.GitHubDeployment;
import io.eltatia.logger.model.LocalConfiguration;
import io.eltatia.logger.model.LoggerConfiguration;
import io.eltatia.logger.provider.io.JsonWriter;
import io.eltatia.logger.provider.io.LogDispatcher;
import io.eltatia.logger.provider.io.LogFileOutputStream;
import io.eltatia.logger.provider.io.LogSerializer;
import io.eltatia.logger.provider.io.MultiplexOutputStream;
import io.eltatia.logger.provider.io.Node;
import io.eltatia.logger.provider.io.Sanitizer;
import io.eltatia.logger.provider.io.Serializer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

public class LoggerProvider implements Closeable {

    private AppNodeConfiguration appNodeConfiguration;
    private LoggerConfiguration loggerConfiguration;
    private LocalConfiguration localConfiguration;

    public static LoggerProvider getProvider(String propertiesFile, Sanitizer.Builder sanitizerBuilder,
                                             LogDispatcher logDispatcher) throws IOException {
        Properties prop = new Properties();
        // A missing resource yields a null stream, which Properties.load rejects with a
        // NullPointerException rather than an IOException.
        try (InputStream inputStream = LoggerProvider.class.getClassLoader().getResourceAsStream(propertiesFile)) {
            prop.load(inputStream);
        }
        return getProvider(prop, sanitizerBuilder, logDispatcher);
    }

    public static LoggerProvider getProvider(Properties prop, Sanitizer.Builder sanitizerBuilder,
                                             LogDispatcher logDispatcher) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<Object, Object> entry : prop.entrySet()) {
            // Keys and values are stored as objects, so both are turned into strings, keeping a
            // null value as null.
            map.put(entry.getKey().toString(), entry.getValue() == null ? null : entry.getValue().toString());
        }
        return getProvider(Collections.unmodifiableMap(map), sanitizerBuilder, logDispatcher);
    }

    public static LoggerProvider getProvider(Map<String, String> prop, Sanitizer.Builder sanitizerBuilder,
                                             LogDispatcher logDispatcher) throws IOException {
        // Only presence of the key is checked here; a key set to an empty string passes this step.
        if (!prop.containsKey("app-node.application-name")) throw new IOException
                (String.format("Please setup %s", "app-node.application-name"));
        if (!prop.containsKey("app-node.host-id")) throw new IOException
                (String.format("Please setup %s", "app-node.host-id"));
        return new LoggerProvider(prop, sanitizerBuilder, logDispatcher);
    }

    public LoggerProvider(Map<String, String> prop, Sanitizer.Builder sanitizerBuilder, LogDispatcher logDispatcher)
            throws IOException {
        // Each configuration section is parsed from the same map before delegating to the main
        // constructor.
        this(ConfigurationHelper.parseLoggerConfiguration(prop),
                ConfigurationHelper.parseAppNodeConfiguration(prop),
                ConfigurationHelper.parseLocalConfiguration(prop),
                ConfigurationHelper.parseBootInfo(prop),
                ConfigurationHelper.parseGitHubDeployment(prop),
                sanitizerBuilder, logDispatcher);
    }

    public static void registerJsonWriter(Class<?> clazz, JsonWriter jsonWriter) {
        Node.registerJsonWriter(clazz, jsonWriter);
    }

    /**
     * Stays an empty map when the constructor receives null boot info.
     */
    private Map<String, Object> bootInfo = new HashMap<>();
    private GitHubDeployment github;
    private OutputStream outputStream;
    private LogDispatcher logDispatcher;
    private Serializer serializer;

    public LoggerProvider(LoggerConfiguration loggerConfiguration, AppNodeConfiguration appNodeConfiguration,
                          LocalConfiguration localConfiguration, Map<String, Object> bootInfo,
                          GitHubDeployment github, Sanitizer.Builder sanitizeBuilder,
                          LogDispatcher logDispatcher) throws IOException {
        if (appNodeConfiguration == null)
            throw new RuntimeException("app-node must not be null");
        if (loggerConfiguration == null)
            throw new RuntimeException("logger conf must not be null");

        if (appNodeConfiguration.getHostId() == null || appNodeConfiguration.getHostId().trim().isEmpty())
            throw new RuntimeException("app-node.HostId must not be null or empty");
        if (appNodeConfiguration.getApplicationName() == null || appNodeConfiguration.getApplicationName().trim().isEmpty())
            throw new RuntimeException("app-node.ApplicationName must not be null or empty");

        if (loggerConfiguration.getFileName() == null || loggerConfiguration.getFileName().trim().isEmpty())
            throw new RuntimeException("logger.FileName must not be null or empty");
        // A null pattern list is rejected, while an empty array is accepted.
        if (loggerConfiguration.getLogSanitizerPatterns() == null)
            throw new RuntimeException("logger.LogSanitizerPatterns must not be null or empty");

        // When the caller passes a builder, that same object receives the configured patterns.
        sanitizeBuilder = sanitizeBuilder != null ? sanitizeBuilder : new Sanitizer.Builder();
        if (loggerConfiguration.getLogSanitizerPatterns() != null) {
            sanitizeBuilder.addSanitizerPatterns(loggerConfiguration.getLogSanitizerPatterns());
        }

        // Built before the fields are assigned, since it needs only the builder and the
        // pretty-print flag.
        this.serializer = new LogSerializer(sanitizeBuilder, loggerConfiguration.getLogPretty());

        this.appNodeConfiguration = appNodeConfiguration;
        this.loggerConfiguration = loggerConfiguration;
        this.localConfiguration = localConfiguration;
        this.github = github;
        this.bootInfo = bootInfo == null ? this.bootInfo : bootInfo;
        this.logDispatcher = logDispatcher;

        // The fields are all assigned above, so the file stream constructed from this provider can
        // already read its configuration.
        if (loggerConfiguration.getPrintFile()) {
            addOutputStream(new LogFileOutputStream(this));
        }
        if (loggerConfiguration.getPrintStdout()) {
            // With both flags set, stdout is added second, which turns the output into a
            // MultiplexOutputStream of file and stdout.
            addOutputStream(System.out);
        }
    }

    /**
     * The first stream is stored as is; a second one wraps both in a MultiplexOutputStream, and
     * later ones are appended to it. Existing loggers are rebound afterwards so they see the
     * changed output.
     */
    public synchronized void addOutputStream(OutputStream output) {
        if (outputStream == null) {
            outputStream = output;
        } else if (outputStream instanceof MultiplexOutputStream) {
            ((MultiplexOutputStream) outputStream).addOutputStream(output);
        } else {
            MultiplexOutputStream multiplexOutputStream = new MultiplexOutputStream();
            multiplexOutputStream.addOutputStream(outputStream);
            multiplexOutputStream.addOutputStream(output);
            outputStream = multiplexOutputStream;
        }

        if (blockingLogger != null) {
            blockingLogger.setLoggerProvider(this);
        }
        if (asyncLogger != null) {
            asyncLogger.setLoggerProvider(this);
        }
    }

    /**
     * A single stream is cleared only when it equals the argument; a multiplex keeps its wrapper
     * even when it ends up with one entry or none.
     */
    public synchronized void removeOutputStream(OutputStream output) {
        if (outputStream == null) {
            return;
        } else if (outputStream instanceof MultiplexOutputStream) {
            MultiplexOutputStream multiplexOutputStream = (MultiplexOutputStream) outputStream;
            multiplexOutputStream.removeOutputStream(output);
        } else if (output.equals(outputStream)) {
            outputStream = null;
        }

        if (blockingLogger != null) {
            blockingLogger.setLoggerProvider(this);
        }
        if (asyncLogger != null) {
            asyncLogger.setLoggerProvider(this);
        }
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public LoggerConfiguration getLoggerConfiguration() {
        return loggerConfiguration;
    }

    public AppNodeConfiguration getAppNodeConfiguration() {
        return appNodeConfiguration;
    }

    public LocalConfiguration getLocalConfiguration() {
        return localConfiguration;
    }

    public Map<String, Object> getBootInfo() {
        return bootInfo;
    }

    public GitHubDeployment getGithub() {
        return github;
    }

    /**
     * Last rendered log head past its leading fields, used by refresh to detect changes.
     */
    private String logHeadString = null;
    private AsyncLoggerExecutor asyncLoggerExecutor;
    private BlockingLogger blockingLogger;
    private AsyncLogger asyncLogger;

    /**
     * Returns true only when the rendered log head, past its own time and id, differs from the last
     * one, so repeated calls without changes do no logger work.
     */
    public boolean refresh() throws IOException {
        // Copies the builder's current patterns back into the configuration so the rendered head
        // includes patterns added after construction.
        List<String> sanitizerPatterns = serializer.getSanitizerBuilder().getSanitizerPatterns();
        String[] patterns = sanitizerPatterns.stream().toArray(String[]::new);
        loggerConfiguration.setLogSanitizerPatterns(patterns);

        String logHeadStr = ConfigurationHelper.createLogHead(this);
        // Keeps the text from the second "||" on: for "T||ID||rest", the first search finds index
        // 1, the second searches from 3 and finds index 4, leaving "||rest". With fewer than two
        // separators the index is -1 and substring throws StringIndexOutOfBoundsException.
        logHeadStr = logHeadStr.substring(logHeadStr.indexOf("||", logHeadStr.indexOf("||") + 2));
        if (logHeadStr.equals(logHeadString)) {
            return false;
        }
        this.logHeadString = logHeadStr;
        if (blockingLogger != null) {
            blockingLogger.refreshLogHead();
        }
        if (asyncLogger != null) {
            asyncLogger.refreshLogHead();
        }

        if (outputStream != null) {
            // Flushed so output written under the old head is pushed out once the loggers have
            // their new head.
            outputStream.flush();
        }

        return true;
    }

    /**
     * Fetched lazily from the shared instance and kept so close can wait on it.
     */
    public synchronized AsyncLoggerExecutor getAsyncLoggerExecutor() {
        if (asyncLoggerExecutor == null) {
            asyncLoggerExecutor = AsyncLoggerExecutor.getInstance();
        }
        return asyncLoggerExecutor;
    }

    protected BlockingLogger getBlockingLogger() {
        if (blockingLogger == null) {
            blockingLogger = new BlockingLogger(this);
        }
        return blockingLogger;
    }

    protected void setBlockingLogger(BlockingLogger blockingLogger) throws IOException {
        // The previous logger is closed only when it is a different object; passing the current
        // one again leaves it open.
        if (this.blockingLogger != null && !this.blockingLogger.equals(blockingLogger)) {
            this.blockingLogger.close();
        }
        this.blockingLogger = blockingLogger;
    }

    protected AsyncLogger getAsyncLogger() {
        return getAsyncLogger(null);
    }

    protected void setAsyncLogger(AsyncLogger asyncLogger) throws IOException {
        if (this.asyncLogger != null && !this.asyncLogger.equals(asyncLogger)) {
            this.asyncLogger.close();
        }
        this.asyncLogger = asyncLogger;
    }

    /**
     * Registration with the executor happens once, when the logger is created, so an executor
     * passed on later calls is ignored; the no-argument overload passes null.
     */
    protected synchronized AsyncLogger getAsyncLogger(Executor executor) {
        if (asyncLogger == null) {
            asyncLogger = new AsyncLogger(this);
            getAsyncLoggerExecutor().registorAsyncLogger(asyncLogger, executor);
        }
        return asyncLogger;
    }

    public Logger getLogger() {
        return getInternalLogger();
    }

    /**
     * Chosen per call from the async flag, and the chosen logger is created on first use.
     */
    public InternalLogger getInternalLogger() {
        if (loggerConfiguration.getLogAsync()) {
            return getAsyncLogger();
        } else {
            return getBlockingLogger();
        }
    }

    public Serializer getSerializer() {
        return serializer;
    }

    /**
     * Loggers are closed first, then the executor is awaited and its field cleared, so a later
     * getAsyncLoggerExecutor fetches the shared instance again.
     */
    public void close() throws IOException {
        if (blockingLogger != null) {
            this.blockingLogger.close();
        }
        if (asyncLogger != null) {
            this.asyncLogger.close();
        }
        if (asyncLoggerExecutor != null) {
            asyncLoggerExecutor.waitToStop();
            asyncLoggerExecutor = null;
        }

        // no output stream when neither file nor stdout printing is enabled; a PrintStream such as
        // System.out is left open, as the MultiplexOutputStream does
        if (this.outputStream != null) {
            this.outputStream.flush();
            // An output that is a PrintStream, such as System.out alone, is flushed but left open.
            if (!(this.outputStream instanceof PrintStream)) {
                this.outputStream.close();
            }
        }
    }

    public LogDispatcher getLogDispatcher() {
        return logDispatcher;
    }
}
