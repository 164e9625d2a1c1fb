/*
 * Weaves the fixture classes with the agent and checks what intercepted calls write. This covers
 * parameter and return lines, exception lines, steps taken from callers and masked arguments. It
 * also reads a logged call back from a file, matches it to its method and replays it. Each test
 * builds a provider on the shared test buffer and registers an intercepter on it before calling
 * the fixtures. Lines are read back as part arrays, where the assertions use index 2 for the trace
 * id, 3 for the sequence id, 4 for the type, 5 for the step and 6 for the payload.
 */
package io.eltatia.logger.agent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import io.eltatia.logger.Logger;
import io.eltatia.logger.PreDefinition.LoggerSchemaVersion;
import io.eltatia.logger.TestProviders;
import io.eltatia.logger.annotation.LoggingUnit;
import io.eltatia.logger.boostrap.LoggingInitiation;
import io.eltatia.logger.boostrap.LoggingMethodIntercepter;
import io.eltatia.logger.fixture.Shop;
import io.eltatia.logger.fixture.plain.Ledger;
import io.eltatia.logger.helper.LogLineHelper;
import io.eltatia.logger.helper.LoggingUnitMethodHelper;
import io.eltatia.logger.model.LogLineInvoke;
import io.eltatia.logger.provider.LoggerProvider;
import io.eltatia.logger.provider.io.JsonNode;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LoggingAgentTest {

    /**
     * Step prefix of Shop methods: source file and class name, followed in each line by the method
     * name, a line number and, on return lines, R.
     */
    private static final String SHOP = "Shop.java#io.eltatia.logger.fixture.Shop#";

    /**
     * Runs once before any test touches Shop or Ledger, because those classes must be loaded after
     * premain to be woven.
     */
    @BeforeAll
    static void weave() {
        LoggingInitiation.premain(null);
    }

    /**
     * A fresh provider on the emptied test buffer, with an intercepter registered on it.
     */
    private static Logger intercepted() throws Exception {
        LoggerProvider provider = TestProviders.provider(null);
        new LoggingMethodIntercepter(provider);
        return provider.getLogger();
    }

    @Test
    void annotatedCallsLogParametersAndReturns() throws Exception {
        Logger logger = intercepted();
        Shop shop = new Shop();
        assertEquals(5, shop.add(2, 3));
        // both writes a single return line whose payload holds the return value and then the
        // arguments.
        shop.both("b");
        // never writes no line at all, which is why lines[2] belongs to both and lines[3] to
        // fresh.
        shop.never(1);
        // Fixes the trace to fixed with sequence 5 just before fresh runs.
        logger.setStepLogId("fixed-5");
        shop.fresh(1);

        String[][] lines = TestProviders.parts();
        assertEquals(5, lines.length);
        assertEquals(SHOP + "add#12#", lines[0][5]);
        assertEquals("[{\"arg0\":2,\"arg1\":3}]", lines[0][6]);
        assertEquals(SHOP + "add#12#R", lines[1][5]);
        assertEquals("[5]", lines[1][6]);
        assertEquals(SHOP + "both#30#R", lines[2][5]);
        assertEquals("[\"b!\",{\"arg0\":\"b\"}]", lines[2][6]);
        assertEquals(SHOP + "fresh#35#", lines[3][5]);
        // fresh does not keep the fixed trace: its line has another trace id, and its sequence
        // starts again at 1.
        assertNotEquals("fixed", lines[3][2]);
        assertEquals("1", lines[3][3]);
    }

    @Test
    void exceptionsAreLoggedThenRethrownOrSwallowed() throws Exception {
        intercepted();
        Shop shop = new Shop();
        // swallow logs the exception and returns null instead of throwing.
        assertNull(shop.swallow("gone"));
        try {
            shop.rethrow("again");
            fail("not rethrown");
        } catch (IllegalArgumentException rethrown) {
            // the logged exception is rethrown; a lambda here would load Shop before premain
        }

        // Each call wrote two lines, the second of type EXCEP carrying the exception's stack trace
        // text under the R step.
        String[][] lines = TestProviders.parts();
        assertEquals(4, lines.length);
        assertEquals("EXCEP", lines[1][4]);
        assertEquals(SHOP + "swallow#21#R", lines[1][5]);
        assertTrue(lines[1][6].startsWith("java.lang.IllegalStateException: gone"), lines[1][6]);
        assertEquals("EXCEP", lines[3][4]);
        assertTrue(lines[3][6].startsWith("java.lang.IllegalArgumentException: again"), lines[3][6]);
    }

    @Test
    void stepsComeFromCatchClassesAndPackages() throws Exception {
        intercepted();
        Shop shop = new Shop();
        // The step of the first line names the caller in Ledger, not the Shop method.
        new Ledger().record(shop);
        shop.fromPackage(2);

        String[][] lines = TestProviders.parts();
        assertEquals("Ledger.java#io.eltatia.logger.fixture.plain.Ledger#record#15", lines[0][5]);
        // fromPackage takes its step from its caller, this test method, so the line names this
        // file.
        assertEquals("LoggingAgentTest.java#" + getClass().getName() + "#stepsComeFromCatchClassesAndPackages#96", lines[2][5]);
    }

    @Test
    void annotationPatternsSanitizeParameters() throws Exception {
        intercepted();
        // The second argument is masked to six asterisks by the sanitizer patterns set up for
        // login.
        new Shop().login("alice", "s3cret");

        assertEquals("[{\"arg0\":\"alice\",\"arg1\":\"******\"}]", TestProviders.parts()[0][6]);
    }

    @Test
    void plainClassIsLoggedThroughInvokeWithADefaultUnit() throws Throwable {
        LoggerProvider provider = TestProviders.provider(null);
        LoggingMethodIntercepter intercepter = new LoggingMethodIntercepter(provider);
        // Ledger is not woven; addClasses registers the classes of its package with a default unit
        // so that invoke can log them.
        intercepter.addClasses(LoggingUnit.Builder().build(), "io.eltatia.logger.fixture.plain");
        Ledger ledger = new Ledger();
        Method total = Ledger.class.getMethod("total", int.class, int.class);

        // invoke logs the arguments, runs the call and logs the returned value, giving exactly two
        // lines.
        Object result = intercepter.invoke(new LoggingMethodIntercepter.MethodInvoker<Integer>() {
            public Object invoke() {
                return ledger.total(4, 5);
            }

            public Method getMethod() {
                return total;
            }

            public Object[] getArguments() {
                return new Object[] {4, 5};
            }
        });

        assertEquals(9, result);
        String[][] lines = TestProviders.parts();
        assertEquals(2, lines.length);
        // The parameter line's step ends with # and has no R.
        assertEquals("Ledger.java#io.eltatia.logger.fixture.plain.Ledger#total#10#", lines[0][5]);
        assertEquals("[{\"arg0\":4,\"arg1\":5}]", lines[0][6]);
        assertEquals("[9]", lines[1][6]);
    }

    @Test
    void loggedCallIsReadMatchedAndReplayed() throws Exception {
        LoggerProvider provider = TestProviders.provider(null);
        LoggingMethodIntercepter intercepter = new LoggingMethodIntercepter(provider);
        Logger logger = provider.getLogger();
        Shop shop = new Shop();
        // Trace replay1 with sequence 4; the call's first line then gets sequence 4-1.
        logger.setStepLogId("replay1-4");
        shop.add("a", "b");
        // Writes the buffer to the test classpath root so that readLogLineFiles can find it by
        // name.
        Files.write(Paths.get(getClass().getResource("/").toURI()).resolve("replay-add.log"), TestProviders.out.toByteArray());

        LogLineInvoke call = LogLineHelper.readLogLineFiles(LoggerSchemaVersion.Version_1_0, "replay-add.log").get(0);
        assertEquals("replay1", call.getParameterSample().getTraceId());
        assertEquals("4-1", call.getParameterSample().getSequenceId());
        assertEquals(SHOP + "add#16#", call.getParameterSample().getStep());
        assertEquals("[{\"arg0\":\"a\",\"arg1\":\"b\"}]", call.getParameterSample().getPayload());

        // Matches the logged step against the steps of the registered target methods, which picks
        // the String overload of add.
        Method method = LogLineHelper.getMatchedMethod(LoggingUnitMethodHelper.convertToStepMethods(intercepter.getOnTargetMethods()),
                call.getParameterSample().getStep());
        assertEquals(Shop.class.getMethod("add", String.class, String.class), method);
        call.setMethod(method);
        call.setTargetObject(shop);
        call.setArgsForMethod(new Object[] {"a", "b"});
        TestProviders.out.reset();
        // Replays the call through the logger under its logged trace and sequence.
        LogLineHelper.invokeLogLine(logger, call);

        String[][] replayed = TestProviders.parts();
        assertEquals("replay1", replayed[0][2]);
        assertEquals("4-1", replayed[0][3]);
        // The values produced by the replay, written as JSON, equal the return payload read from
        // the file.
        assertEquals(call.getReturnSample().getPayload(), JsonNode.writeAsString(call.getReturnAndParameter()));
        // After the replay the logger is back on a trace other than replay1.
        assertNotEquals("replay1", logger.getTraceId());
    }

    @Test
    void intercepterRefusesAndMergesRegistrations() throws Exception {
        LoggingMethodIntercepter intercepter = new LoggingMethodIntercepter(TestProviders.provider(null));
        // A default unit gives no way to find a step, so registering classes with it is refused.
        RuntimeException refused = assertThrows(RuntimeException.class,
                () -> intercepter.addClasses(LoggingUnit.Builder().build(), Runnable.class));
        assertTrue(refused.getMessage().contains("requires catchClasses/catchPackages or skipStacks>0"), refused.getMessage());
        intercepter.addClasses(LoggingUnit.Builder().catchPackages("x").build(), Runnable.class);

        Method trim = String.class.getMethod("trim");
        // A negative skipStacks is refused; the message reports -1 even though -5 was given.
        refused = assertThrows(RuntimeException.class, () -> intercepter.addTargetMethod(trim, LoggingUnit.Builder().skipStacks(-5).build()));
        assertTrue(refused.getMessage().startsWith("skipStacks[-1]"), refused.getMessage());

        // Registering the same method twice merges the units, joining their catch classes and
        // catch packages.
        intercepter.addTargetMethod(trim, LoggingUnit.Builder().catchClasses(String.class).catchPackages("a").build());
        intercepter.addTargetMethod(trim, LoggingUnit.Builder().catchClasses(Integer.class).catchPackages("b").build());
        LoggingUnit merged = LoggingMethodIntercepter.getTargetMethods().get(trim);
        assertEquals(Set.of(String.class, Integer.class), merged.getCatchClasses());
        assertEquals(Set.of("a", "b"), merged.getCatchPackages());

        Method isBlank = String.class.getMethod("isBlank");
        // An unregistered method has no intercept step.
        assertNull(intercepter.getInterceptStep(isBlank));
        intercepter.addTargetMethod(isBlank, LoggingUnit.Builder().catchPackages("c").build());
        assertTrue(LoggingMethodIntercepter.getTargetMethods().get(isBlank).getValid());
    }

    @Test
    void stepReadFromTheStackFollowsEachCaller() throws Exception {
        LoggingMethodIntercepter intercepter = new LoggingMethodIntercepter(TestProviders.provider(null));
        Method strip = String.class.getMethod("strip");
        // With skipStacks the step is read from the call stack instead of from catch classes or
        // packages.
        intercepter.addTargetMethod(strip, LoggingUnit.Builder().skipStacks(3).build());

        // The two calls come from adjacent lines and yield adjacent line numbers, so the step is
        // read afresh on each call rather than cached.
        String first = intercepter.getInterceptStep(strip);
        String second = intercepter.getInterceptStep(strip);

        String step = "LoggingAgentTest.java#" + getClass().getName() + "#stepReadFromTheStackFollowsEachCaller#";
        assertEquals(step + "203", first);
        assertEquals(step + "204", second);
    }
}
