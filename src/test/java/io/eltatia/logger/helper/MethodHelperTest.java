package io.eltatia.logger.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MethodHelperTest {

	static class Overloads {
		int add(int a, int b) {
			return a + b;
		}

		String add(String a, String b) {
			return a + b;
		}
	}

	@Test
	void eachOverloadGetsItsOwnLine() throws Exception {
		String prefix = "MethodHelperTest.java#" + Overloads.class.getName() + "#add#";

		assertEquals(prefix + "10#", MethodHelper.aquireLineOfCodeOnMethod(false, Overloads.class.getDeclaredMethod("add", int.class, int.class)));
		assertEquals(prefix + "14#", MethodHelper.aquireLineOfCodeOnMethod(false, Overloads.class.getDeclaredMethod("add", String.class, String.class)));
		assertEquals("#MethodHelperTest$Overloads#add#14#", MethodHelper.aquireLineOfCodeOnMethod(true, Overloads.class.getDeclaredMethod("add", String.class, String.class)));
	}
}
