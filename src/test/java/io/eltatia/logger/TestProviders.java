package io.eltatia.logger;

import io.eltatia.logger.helper.LogLineHelper;
import io.eltatia.logger.provider.LoggerProvider;
import io.eltatia.logger.provider.io.Sanitizer;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds providers the way a caller does, writing to a byte buffer instead of stdout and files.
 */
public final class TestProviders {

    /**
     * One buffer is shared by every test, so tests that read it must not run concurrently.
     */
    public static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    /**
     * Takes key/value pairs, and an odd count throws ArrayIndexOutOfBoundsException. The pairs
     * override the defaults, which set the required host id and turn off stdout and file output.
     */
    public static Map<String, String> properties(String... keyValues) {
        Map<String, String> prop = new HashMap<>();
        prop.put("app-node.application-name", "test-app");
        prop.put("app-node.host-id", "test-host");
        prop.put("logger.print-stdout", "false");
        prop.put("logger.print-file", "false");
        for (int i = 0; i < keyValues.length; i += 2) {
            prop.put(keyValues[i], keyValues[i + 1]);
        }
        return prop;
    }

    /** A provider whose lines land in {@link #out}, emptied first, with a fresh trace on this thread. */
    public static LoggerProvider provider(Sanitizer.Builder sanitizerBuilder, String... keyValues) throws Exception {
        LoggerProvider provider = LoggerProvider.getProvider(properties(keyValues), sanitizerBuilder, null);
        // Cleared after the provider is built and before it is attached, which drops lines left by
        // earlier tests.
        out.reset();
        provider.addOutputStream(out);
        provider.getLogger().reset();
        return provider;
    }

    /** The parts of each line written to {@link #out}, split by the library's own reader. */
    public static String[][] parts() {
        String[] lines = lines();
        String[][] parts = new String[lines.length][];
        for (int i = 0; i < lines.length; i++) {
            // Lines are always read with schema 1.0.
            parts[i] = LogLineHelper.readLogLineArray(PreDefinition.LoggerSchemaVersion.Version_1_0, lines[i]);
        }
        return parts;
    }

    public static String[] lines() {
        // An empty buffer still gives one empty line, since splitting "" returns [""].
        return out.toString(PreDefinition.CharsetEncoding).split(PreDefinition.END_OF_LINE);
    }
}
