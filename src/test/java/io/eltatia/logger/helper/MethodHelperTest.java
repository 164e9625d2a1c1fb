/*
 * Checks how a method is mapped to its source file and line. It also checks that classes and their
 * sources are found when the classpath directory name holds spaces.
 */
package io.eltatia.logger.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eltatia.logger.annotation.LoggingUnit;
import io.eltatia.logger.fixture.plain.Ledger;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.junit.jupiter.api.Test;

class MethodHelperTest {

	/**
	 * Two overloads of add, so each must resolve to its own declaration line.
	 */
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

		assertEquals(prefix + "22#", MethodHelper.aquireLineOfCodeOnMethod(false, Overloads.class.getDeclaredMethod("add", int.class, int.class)));
		assertEquals(prefix + "26#", MethodHelper.aquireLineOfCodeOnMethod(false, Overloads.class.getDeclaredMethod("add", String.class, String.class)));
		// With true, the file part is empty and the class is written by its simple binary name,
		// with $.
		assertEquals("#MethodHelperTest$Overloads#add#26#", MethodHelper.aquireLineOfCodeOnMethod(true, Overloads.class.getDeclaredMethod("add", String.class, String.class)));
	}

	@Test
	void classesAndTheirSourcesAreFoundUnderAPathWithSpaces() throws Exception {
		// Copies the compiled Ledger and its source into a classpath directory whose name has
		// spaces.
		Path dir = Paths.get("target", "classes with spaces", "io", "eltatia", "logger", "fixture", "plain");
		Files.createDirectories(dir);
		Files.copy(Paths.get(Ledger.class.getResource("Ledger.class").toURI()), dir.resolve("Ledger.class"), StandardCopyOption.REPLACE_EXISTING);
		Files.copy(Paths.get("src/test/java/io/eltatia/logger/fixture/plain/Ledger.java"), dir.resolve("Ledger.java"), StandardCopyOption.REPLACE_EXISTING);
		// A null parent makes the loader define Ledger from that directory instead of delegating
		// to the test classpath.
		URLClassLoader loader = new URLClassLoader(new URL[] {new File("target/classes with spaces/").toURI().toURL()}, null);

		// The source is found next to the class file and returned as an absolute path, spaces
		// intact.
		assertEquals(dir.resolve("Ledger.java").toAbsolutePath().toString(), MethodHelper.getSourceFileName(loader.loadClass(Ledger.class.getName())));

		ClassLoader contextLoader = Thread.currentThread().getContextClassLoader();
		// The spaced loader is made the context loader for the package search and restored in
		// finally, where the loader is also closed.
		Thread.currentThread().setContextClassLoader(loader);
		try {
			assertTrue(LoggingUnitMethodHelper.searchForLoggingUnits(LoggingUnit.Builder().build(), Ledger.class.getPackageName())
					.containsKey(Ledger.class.getMethod("total", int.class, int.class)));
		} finally {
			Thread.currentThread().setContextClassLoader(contextLoader);
			loader.close();
		}
	}
}
