/*
 * Checks the pipe-separated lines that loggers from TestProviders write, indexing each split line
 * as thread (1), trace id (2), step log id (3), type (4), step (5) and payload (6). The tests
 * cover plain calls, the light and pretty options, async mode across threads, separate providers
 * and a child JVM, and the trace context. Most tests read the output back through TestProviders
 * right after logging, so each expects only its own lines.
 */
package io.eltatia.logger.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.eltatia.logger.InternalLogger;
import io.eltatia.logger.Logger;
import io.eltatia.logger.PreDefinition;
import io.eltatia.logger.TestProviders;
import io.eltatia.logger.fixture.AsyncMain;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class LoggerTest {

    private static final String STEP = "LoggerTest.java#" + LoggerTest.class.getName() + "#";

    @Test
    void eachCallWritesOneTypedLineWithItsStep() throws Exception {
        Logger logger = TestProviders.provider(null).getLogger();
        logger.log(Collections.singletonMap("id", 7), "x");
        logger.text("paid {} to {}", 12, "bob");
        logger.ret(null, 5);
        logger.exception(new IllegalStateException("bad"));

        String[][] lines = TestProviders.parts();
        assertEquals(4, lines.length);
        // In default mode the thread field is "main#" followed by the thread id. Light mode drops
        // the prefix, as lightAndPrettyLines shows.
        assertEquals("main#" + Thread.currentThread().getId(), lines[0][1]);
        assertEquals("JSON", lines[0][4]);
        // The trailing number follows the call's position in this source file, so moving the call
        // changes the expected step.
        assertEquals(STEP + "eachCallWritesOneTypedLineWithItsStep#28", lines[0][5]);
        assertEquals("[{\"id\":7},\"x\"]", lines[0][6]);
        assertEquals("TEXT", lines[1][4]);
        assertEquals("paid 12 to bob", lines[1][6]);
        assertEquals("JSON", lines[2][4]);
        // A ret line is typed JSON, and its step gets an "R" suffix after the number.
        assertEquals(STEP + "eachCallWritesOneTypedLineWithItsStep#30R", lines[2][5]);
        assertEquals("[5]", lines[2][6]);
        assertEquals("EXCEP", lines[3][4]);
        assertTrue(lines[3][6].startsWith("java.lang.IllegalStateException: bad"), lines[3][6]);
        // All four calls share one trace id. Their step log ids count up one per line: "1", "2",
        // "3", "4".
        for (int i = 0; i < 4; i++) {
            assertEquals(lines[0][2], lines[i][2]);
            assertEquals(Integer.toString(i + 1), lines[i][3]);
        }
    }

    @Test
    void lightAndPrettyLines() throws Exception {
        // Light mode gives a bare thread id, the short type "J" and a step without file and
        // package. Pretty mode spreads the JSON over lines with tab indents.
        TestProviders.provider(null, "logger.log-light", "true", "logger.log-pretty", "true").getLogger()
                .log(Collections.singletonMap("a", Collections.singletonList(1)));

        String[] line = TestProviders.parts()[0];
        assertEquals(Long.toString(Thread.currentThread().getId()), line[1]);
        assertEquals("J", line[4]);
        assertEquals("#LoggerTest#lightAndPrettyLines#55", line[5]);
        assertEquals("[{\n\t\"a\": [\n\t\t1\n\t]\n}]", line[6]);
    }

    @Test
    void asyncLinesOfTwoThreadsReachTheOutput() throws Exception {
        LoggerProvider provider = TestProviders.provider(null, "logger.log-async", "true");
        Logger logger = provider.getLogger();
        logger.log("parent");
        // Flushing makes the parent's line visible before the child thread starts, so exactly one
        // line is present here.
        logger.flush();
        assertEquals(1, TestProviders.lines().length);

        // The child's line keeps the parent's trace id and gets step log id "1-1", nested under
        // the parent's "1".
        Thread child = new Thread(() -> logger.log("child"));
        child.start();
        child.join();
        // Closing the provider writes out the queued child line before the output is read.
        provider.close();

        String[][] lines = TestProviders.parts();
        assertEquals(2, lines.length);
        assertEquals("1", lines[0][3]);
        assertEquals("[\"child\"]", lines[1][6]);
        assertEquals("1-1", lines[1][3]);
        assertEquals(lines[0][2], lines[1][2]);
    }

    @Test
    void asyncLinesStayWithTheirOwnProvider() throws Exception {
        ByteArrayOutputStream outA = new ByteArrayOutputStream();
        ByteArrayOutputStream outB = new ByteArrayOutputStream();
        // Both providers are built directly, each writing to its own stream. A line logged on a
        // new thread must reach only the stream of the provider whose logger made it.
        LoggerProvider providerA = LoggerProvider.getProvider(TestProviders.properties("logger.log-async", "true"), null, null);
        LoggerProvider providerB = LoggerProvider.getProvider(TestProviders.properties("logger.log-async", "true"), null, null);
        providerA.addOutputStream(outA);
        providerB.addOutputStream(outB);
        Logger loggerA = providerA.getLogger();
        Logger loggerB = providerB.getLogger();

        Thread threadA = new Thread(() -> loggerA.log("from-a"));
        threadA.start();
        threadA.join();
        Thread threadB = new Thread(() -> loggerB.log("from-b"));
        threadB.start();
        threadB.join();
        providerA.close();
        providerB.close();

        assertTrue(outA.toString(PreDefinition.CharsetEncoding).endsWith("|[\"from-a\"]" + PreDefinition.END_OF_LINE), outA.toString());
        assertTrue(outB.toString(PreDefinition.CharsetEncoding).endsWith("|[\"from-b\"]" + PreDefinition.END_OF_LINE), outB.toString());
    }

    @Test
    void asyncProgramEndsAndItsLastLineIsWritten() throws Exception {
        File output = new File("target/async-main.out");
        // Runs AsyncMain in its own JVM with this classpath, sending stdout and stderr to a file.
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), AsyncMain.class.getName()).redirectErrorStream(true).redirectOutput(output).start();
        // Waiting at most 30 seconds, then destroying the process, keeps a hung child from
        // outliving the test. ended is true only if the program exited by itself.
        boolean ended = process.waitFor(30, TimeUnit.SECONDS);
        process.destroyForcibly();

        assertTrue(ended);
        String written = new String(Files.readAllBytes(output.toPath()), PreDefinition.CharsetEncoding);
        // The "bye" line must be in the file, so async lines still queued at exit are written.
        assertTrue(written.contains("|[\"bye\"]" + PreDefinition.END_OF_LINE), written);
    }

    @Test
    void traceContextIsSetRenewedAndSkipped() throws Exception {
        Logger logger = TestProviders.provider(null).getLogger();
        // "abc-3-7" splits into trace id "abc" and step log id "3-7". The next log nests under it
        // as "3-7-1".
        logger.setStepLogId("abc-3-7");
        logger.log(1);
        assertEquals("abc-3-7-1", logger.getStepLogId());
        // With false, the next log increments the last part instead: "3-7" becomes "3-8".
        logger.setStepLogId("abc-3-7", false);
        logger.log(2);
        assertEquals("abc", logger.getTraceId());
        // Lines logged while skip is on are dropped, so the log of 3 adds no line and only three
        // lines are counted.
        logger.skip(true);
        logger.log(3);
        logger.skip(false);
        // reset starts a new 32-character trace id and restarts step log ids at "1".
        logger.reset();
        logger.log(4);

        String[][] lines = TestProviders.parts();
        assertEquals(3, lines.length);
        assertEquals("abc", lines[0][2]);
        assertEquals("3-7-1", lines[0][3]);
        assertEquals("abc", lines[1][2]);
        assertEquals("3-8", lines[1][3]);
        assertEquals(32, lines[2][2].length());
        assertEquals("1", lines[2][3]);
    }

    @Test
    void yieldCarriesTheGivenTraceId() throws Exception {
        InternalLogger logger = TestProviders.provider(null).getInternalLogger();
        // yield writes under the given trace id instead of the logger's own, and appends "R" to
        // the given step.
        logger.yield("given", PreDefinition.TYPE.JSON, "step#", 1);

        String[] line = TestProviders.parts()[0];
        assertEquals("given", line[2]);
        assertEquals("step#R", line[5]);
    }
}
