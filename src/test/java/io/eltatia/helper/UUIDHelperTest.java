/*
 * Checks random Base62 ids of a given length, some of them prefixed with a number.
 */
package io.eltatia.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class UUIDHelperTest {

	@Test
	void idsHaveTheAskedLengthAndARandomTail() {
		assertEquals(32, UUIDHelper.getMediumUUID().length());
		assertTrue(UUIDHelper.getUUID(5).matches("[0-9A-Za-z]{5}"));

		String prefixed = UUIDHelper.getUUID(12345L, 20);
		assertEquals(20, prefixed.length());
		// 12345 is 3·62² + 13·62 + 7, the Base62 digits 3, D and 7, left-padded with zeros to
		// seven characters; the rest of the id is random.
		assertTrue(prefixed.startsWith("00003D7"), prefixed);
		assertNotEquals("0000000000000", prefixed.substring(7));
		assertNotEquals(prefixed, UUIDHelper.getUUID(12345L, 20));
		assertEquals(10, UUIDHelper.getUUID(12345L, 10).length());
	}
}
