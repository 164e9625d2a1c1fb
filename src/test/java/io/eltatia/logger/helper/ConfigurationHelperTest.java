/*
 * Checks that property maps are parsed into configuration objects: local keys, logger file limits
 * and sanitizer patterns, deployment source paths and boot info.
 */
package io.eltatia.logger.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.eltatia.logger.model.LocalConfiguration;
import io.eltatia.logger.model.LoggerConfiguration;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ConfigurationHelperTest {

    @Test
    void localKeysLandInTheirOwnFields() {
        LocalConfiguration local = ConfigurationHelper.parseLocalConfiguration(
                Map.of("local.app-key", "K1", "local.url-log-sample", "http://localhost/sample"));

        assertEquals("K1", local.getAppKey());
        assertEquals("http://localhost/sample", local.getUrlLogSample());
    }

    @Test
    void valuesAreFlooredTrimmedAndSplit() {
        // A limit of 5 bytes is raised to the 10 MiB floor; with no key the default is 512 MiB.
        assertEquals(10485760L, ConfigurationHelper.parseLoggerConfiguration(Map.of("logger.file-max-length", "5")).getFileMaxLength());
        assertEquals(536870912L, ConfigurationHelper.parseLoggerConfiguration(Map.of()).getFileMaxLength());
        LoggerConfiguration logger = ConfigurationHelper.parseLoggerConfiguration(Map.of("logger.file-max-length", "20971520",
                "logger.log-sanitizer-patterns", " /JSON/*//SKIP(a|)/ , /TEXT/*//EMPTY(b|)/"));
        assertEquals(20971520L, logger.getFileMaxLength());
        assertArrayEquals(new String[] {"/JSON/*//SKIP(a|)/", "/TEXT/*//EMPTY(b|)/"}, logger.getLogSanitizerPatterns());

        assertArrayEquals(new String[] {"src/main/java", "lib"},
                ConfigurationHelper.parseGitHubDeployment(Map.of("github.source-paths", " src/main/java ,lib")).getSourcePaths());
        // A blank host yields no deployment at all.
        assertNull(ConfigurationHelper.parseGitHubDeployment(Map.of("github.host", " ")));

        // boot-info is a list of ;-separated key=value pairs, trimmed on both sides; broken has no
        // = and is dropped.
        assertEquals(Map.of("version", "1.2", "region", "eu"), ConfigurationHelper.parseBootInfo(Map.of("boot-info", " version = 1.2;region=eu;broken")));
        // A missing boot-info key gives null, not an empty map.
        assertNull(ConfigurationHelper.parseBootInfo(Map.of()));
    }
}
