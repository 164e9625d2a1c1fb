/*
 * Traces how a step log id sets the trace and sequence ids of a context and of contexts made from
 * it.
 */
package io.eltatia.logger.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LoggerContextTest {

	@Test
	void stepLogIdForms() {
		LoggerContext context = new LoggerContext();
		// With false, the dot is dropped from the trace and 7 becomes the counter, so adding 1
		// gives ab-8.
		context.setStepLogId("a.b-7", false);
		context.addAndGetSequenceId(1);
		assertEquals("ab-8", context.getStepLogId());

		// With true, the trace is padded to 32 characters and a missing sequence starts at 0.
		context.setStepLogId("short!", true);
		assertEquals(32, context.getTraceId().length());
		assertTrue(context.getTraceId().startsWith("short"), context.getTraceId());
		assertEquals("0", context.getSequenceId());

		context.setStepLogId("trace-5", true);
		context.addAndGetSequenceId(2);
		// The 5 became a prefix with counter 2, so the child adds its own level: 5-2-1.
		LoggerContext child = new LoggerContext(context);
		child.addAndGetSequenceId(1);
		assertEquals("5-2-1", child.getSequenceId());
		assertEquals("trace", child.getTraceId().substring(0, 5));
		assertEquals(32, child.getTraceId().length());

		context.setStepLogId(null, true);
		context.addAndGetSequenceId(5);
		LoggerContext grandChild = new LoggerContext(new LoggerContext(context));
		grandChild.addAndGetSequenceId(1);
		// The middle context never advanced, so it adds -0 between the parent's 5 and the
		// grandchild's 1.
		assertEquals("5-0-1", grandChild.getSequenceId());
	}
}
