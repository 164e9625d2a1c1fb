package io.eltatia.logger.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eltatia.logger.Logger;
import io.eltatia.logger.PreDefinition.LoggerSchemaVersion;
import io.eltatia.logger.TestProviders;
import io.eltatia.logger.model.LogLineSample;

import java.util.Collections;

import org.junit.jupiter.api.Test;

class LogLineHelperTest {

	@Test
	void writtenLineReadsBackIntoItsParts() throws Exception {
		Logger logger = TestProviders.provider(null).getLogger();
		logger.setStepLogId("trace1-3-7");
		logger.log(Collections.singletonMap("name", "a|b"));

		LogLineSample sample = LogLineHelper.readLogLineSample(LoggerSchemaVersion.Version_1_0, TestProviders.lines()[0]);

		assertEquals("trace1", sample.getTraceId());
		assertEquals("3-7-1", sample.getSequenceId());
		assertEquals("JSON", sample.getType());
		assertTrue(sample.getStep().startsWith("LogLineHelperTest.java#" + getClass().getName() + "#writtenLineReadsBackIntoItsParts#"), sample.getStep());
		assertEquals("[{\"name\":\"a|b\"}]", sample.getPayload());
		logger.reset();
	}
}
