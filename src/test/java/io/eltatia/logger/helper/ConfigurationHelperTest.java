package io.eltatia.logger.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.eltatia.logger.model.LocalConfiguration;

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
}
