/*
 * Checks that a written log line reads back into its parts. It also checks how containObject
 * decides that an expected value is contained in an actual one: maps by their keys, collections
 * and arrays element by element in any order, and optionals by their content.
 */
package io.eltatia.logger.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eltatia.logger.Logger;
import io.eltatia.logger.PreDefinition.LoggerSchemaVersion;
import io.eltatia.logger.TestProviders;
import io.eltatia.logger.model.LogLineSample;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class LogLineHelperTest {

	@Test
	void writtenLineReadsBackIntoItsParts() throws Exception {
		Logger logger = TestProviders.provider(null).getLogger();
		// Trace trace1 with sequence 3-7; the first line logged after it gets 3-7-1.
		logger.setStepLogId("trace1-3-7");
		// The value contains a |, which must come back unchanged in the payload.
		logger.log(Collections.singletonMap("name", "a|b"));

		LogLineSample sample = LogLineHelper.readLogLineSample(LoggerSchemaVersion.Version_1_0, TestProviders.lines()[0]);

		assertEquals("trace1", sample.getTraceId());
		assertEquals("3-7-1", sample.getSequenceId());
		assertEquals("JSON", sample.getType());
		assertTrue(sample.getStep().startsWith("LogLineHelperTest.java#" + getClass().getName() + "#writtenLineReadsBackIntoItsParts#"), sample.getStep());
		assertEquals("[{\"name\":\"a|b\"}]", sample.getPayload());
		// Drops the fixed trace so that it does not carry over to other tests on this thread.
		logger.reset();
	}

	@Test
	void containObjectFindsSubsetsInMapsListsArraysAndOptionals() {
		Map<String, Object> order = Map.of("id", 7, "items", List.of("a", "b", "c"));
		// Only the items key is checked, and its list matches even though c and a appear in
		// another order.
		assertTrue(LogLineHelper.containObject(Map.of("items", List.of("c", "a")), order));
		assertTrue(LogLineHelper.containObject(List.of(Map.of("id", 7)), List.of("x", order)));
		// An expected element may match any actual element: the first two maps fail, and order
		// then passes.
		assertTrue(LogLineHelper.containObject(List.of(Map.of("id", 7)), List.of(Map.of("id", 8), Map.of("id", 9, "name", "x"), order)));
		assertTrue(LogLineHelper.containObject(new int[] {2}, new int[] {1, 2}));
		assertFalse(LogLineHelper.containObject(List.of("d"), List.of("a", "b")));
		assertTrue(LogLineHelper.containObject(new Object[] {2}, new Object[] {1, 2}));
		// An array is not matched against a list, even with the same element.
		assertFalse(LogLineHelper.containObject(new Object[] {3}, List.of(3)));
		assertTrue(LogLineHelper.containObject(Optional.of(List.of(1)), Optional.of(List.of(1, 2))));

		assertFalse(LogLineHelper.containObject(Map.of("id", 8), order));
		assertFalse(LogLineHelper.containObject(Map.of("name", 7), order));
		// An expected list longer than the actual one is an error, not a false result.
		assertThrows(IllegalArgumentException.class, () -> LogLineHelper.containObject(List.of(1, 2), List.of(1)));
		assertThrows(RuntimeException.class, () -> LogLineHelper.containObject(Optional.empty(), Optional.of(1)));
	}
}
