/*
 * Checks the string helpers, where a backslash escapes separators and placeholders so they are
 * neither split nor replaced.
 */
package io.eltatia.helper;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class StringHelperTest {

	/**
	 * Runs the buffer form of replace with {} as the placeholder and returns what it appended.
	 */
	private static String replace(String template, Object... values) {
		StringBuilder buffer = new StringBuilder();
		StringHelper.replace(template, "{}", values, buffer);
		return buffer.toString();
	}

	@Test
	void splitMatchEscapeAndReplace() {
		// A leading separator yields no empty element, but a doubled one inside does.
		assertArrayEquals(new String[] {"a", "b", "", "c"}, StringHelper.split(",a,b,,c", ','));
		assertTrue(StringHelper.wildcardMatch("A.java#*#m#*", "A.java#a.A#m#3"));
		// Without a trailing * the pattern must still cover the whole text, so the leftover #3
		// fails it.
		assertFalse(StringHelper.wildcardMatch("A.java#*#m", "A.java#a.A#m#3"));
		assertEquals("say \\\"hi\\\"", StringHelper.escapeQuota("say \"hi\""));
		assertEquals("say \"hi\"", StringHelper.unescapeQuota("say \\\"hi\\\""));
		// A placeholder with no value left for it stays as {}.
		assertEquals("1 and 2, {}", replace("{} and {}, {}", 1, 2));
		assertEquals("a-b", StringHelper.replace("a|b", '|', "-"));
		String trace = StringHelper.exceptionToString(new IllegalStateException("bad"));
		assertTrue(trace.startsWith("java.lang.IllegalStateException: bad") && trace.contains("\tat " + getClass().getName()), trace);
	}

	@Test
	void escapedSeparatorsStayInPlace() {
		assertArrayEquals(new String[] {"a\\,b", "c"}, StringHelper.split("a\\,b,c", ','));
		// The escaped | at index 2 is skipped; the first bare one is at index 4.
		assertEquals(4, StringHelper.findNext("a\\|b|c", 0, '|'));
		assertEquals("\\{} 1", replace("\\{} {}", 1));
		assertEquals("a||b", StringHelper.unescape("a\\||b", "|"));
		boolean[] table = new boolean[128];
		table['|'] = true;
		assertEquals("a\\|b", StringHelper.escape("a|b", table));
		// A trailing lone backslash is kept as it is.
		assertEquals("a|b\\", StringHelper.unescape("a\\|b\\", table));
	}
}
