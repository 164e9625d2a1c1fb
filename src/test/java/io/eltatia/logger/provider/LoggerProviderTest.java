/*
 * Checks the provider from configuration to output. The cases are the factory's properties file,
 * the refusal of a missing host id, and file rollover with lines reaching an extra stream and a
 * dispatcher. The rest are a bare file name and an async logger on a given executor. Each file
 * begins with a head line of type CONF holding the configuration as JSON, which several assertions
 * look for.
 */
package io.eltatia.logger.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eltatia.logger.PreDefinition;
import io.eltatia.logger.TestProviders;
import io.eltatia.logger.provider.io.LogDispatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LoggerProviderTest {

    private static File[] logFiles(String dir) {
        File[] files = new File(dir).listFiles();
        // listFiles has no set order, so the files are sorted by name to put the first file first.
        Arrays.sort(files);
        return files;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), PreDefinition.CharsetEncoding);
    }

    private static void deleteDir(String dir) {
        // Removes files left by an earlier run; listFiles gives null when the directory does not
        // exist yet.
        File[] files = new File(dir).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Test
    void factoryReadsThePropertiesFileAndStartsTheFileWithTheHead() throws Exception {
        deleteDir("target/test-logs/factory");
        LoggerFactory.getLogger().log("first");
        LoggerProvider provider = LoggerFactory.getLoggerProvider();
        // Flushes so the file holds both lines before it is read.
        provider.getOutputStream().flush();

        assertEquals("factory-host", provider.getAppNodeConfiguration().getHostId());
        assertEquals(2, provider.getAppNodeConfiguration().getHttpHeaderIdType());
        assertEquals("yyyy-MM-dd", provider.getLoggerConfiguration().getLogDateTimeFormat());
        assertFalse(provider.getLoggerConfiguration().getPrintStdout());
        assertEquals("1.2", provider.getBootInfo().get("version"));
        assertEquals("main", provider.getGithub().getBranch());

        String[] lines = read(logFiles("target/test-logs/factory")[0]).split(PreDefinition.END_OF_LINE);
        // The head line plus the one logged line.
        assertEquals(2, lines.length);
        String head = lines[0];
        assertTrue(head.contains("||CONF||[{"), head);
        for (String part : new String[] {"\"LoggerConfig\":{", "\"AppNodeConfig\":{", "\"BootInfo\":{", "\"Github\":{", "\"repository\":\"shop\""}) {
            assertTrue(head.contains(part), part);
        }
        assertTrue(lines[1].endsWith("|[\"first\"]"), lines[1]);
    }

    @Test
    void missingHostIdIsRefused() {
        Properties prop = new Properties();
        prop.put("app-node.application-name", "app");

        // Only the application name is set, so creation stops with the host id message.
        IOException refused = assertThrows(IOException.class, () -> LoggerProvider.getProvider(prop, null, null));
        assertEquals("Please setup app-node.host-id", refused.getMessage());
    }

    @Test
    void filesRollOverAndEveryLineReachesTheOutputs() throws Exception {
        String dir = "target/test-logs/rollover";
        deleteDir(dir);
        List<String> dispatched = new ArrayList<>();
        LogDispatcher dispatcher = new LogDispatcher() {
            @Override
            public void emit(LoggerProvider provider, String traceId, byte[] bytes) {
                dispatched.add(traceId + " " + new String(bytes, PreDefinition.CharsetEncoding));
            }

            @Override
            public void close() {
            }
        };
        LoggerProvider provider = LoggerProvider.getProvider(TestProviders.properties("logger.print-file", "true",
                "logger.file-name", dir + "/log", "logger.file-max-length", "10485760"), null, dispatcher);
        ByteArrayOutputStream extra = new ByteArrayOutputStream();
        provider.addOutputStream(extra);

        char[] mebibyte = new char[1024 * 1024];
        Arrays.fill(mebibyte, 'x');
        // Eleven 1 MiB lines push the first file past the limit.
        for (int i = 0; i < 11; i++) {
            provider.getLogger().log(new String(mebibyte));
        }
        // extra is removed before after is logged, so it holds only the eleven large lines.
        provider.removeOutputStream(extra);
        provider.getLogger().flush();
        provider.getLogger().log("after");
        provider.getSerializer().getSanitizerBuilder().addSanitizerPatterns("/JSON/*//SKIP(pin|)/");
        // Adding a pattern changes the configuration, so the first refresh reports a change and
        // writes a new CONF line; the second finds nothing new.
        assertTrue(provider.refresh());
        assertFalse(provider.refresh());
        String traceId = provider.getLogger().getTraceId();
        provider.close();

        File[] files = logFiles(dir);
        assertEquals(2, files.length);
        // The first file ends up longer than the limit, since it rolls over after a write has
        // taken it past the limit.
        assertTrue(files[0].length() > 10485760);
        String[] second = read(files[1]).split(PreDefinition.END_OF_LINE);
        assertEquals(3, second.length);
        // The second file's head shows the patterns as they were before the refresh.
        assertTrue(second[0].contains("||CONF||") && second[0].contains("\"logSanitizerPatterns\":[]"), second[0]);
        assertTrue(second[1].endsWith("|[\"after\"]"), second[1]);
        assertTrue(second[2].contains("\"logSanitizerPatterns\":[\"/JSON/*//SKIP(pin|)/\"]"), second[2]);
        assertEquals(11, extra.toString(PreDefinition.CharsetEncoding).split(PreDefinition.END_OF_LINE).length);

        // There are fifteen emits: index 0 is the first head with a null trace id, index 1 is the
        // first large line under the logger's trace, and index 13 is after.
        assertEquals(15, dispatched.size());
        assertTrue(dispatched.get(0).startsWith("null ") && dispatched.get(0).contains("||CONF||"));
        assertTrue(dispatched.get(1).startsWith(traceId + " "));
        assertTrue(dispatched.get(13).endsWith("|[\"after\"]" + PreDefinition.END_OF_LINE));
    }

    @Test
    void bareFileNameLogsIntoTheWorkingDirectory() throws Exception {
        LoggerProvider provider = LoggerProvider.getProvider(TestProviders.properties("logger.print-file", "true",
                "logger.file-name", "eltatia-bare-name"), null, null);
        provider.getLogger().log("bare");
        provider.close();

        File[] files = new File(".").getAbsoluteFile().listFiles((dir, name) -> name.startsWith("eltatia-bare-name."));
        try {
            assertEquals(1, files.length);
            assertTrue(read(files[0]).endsWith("|[\"bare\"]" + PreDefinition.END_OF_LINE));
        } finally {
            for (File file : files) {
                file.delete();
            }
        }
    }

    @Test
    void givenExecutorStopsWhenShutDown() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The async logger is built on the supplied executor.
        LoggerProvider provider = LoggerProvider.getProvider(TestProviders.properties("logger.log-async", "true"), null, null);
        provider.getAsyncLogger(executor);

        // Interrupting the executor must let its thread end within ten seconds; the provider is
        // closed afterwards.
        executor.shutdownNow();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        provider.close();
    }
}
