/*
 * Checks where println output goes, what the RL logger receives, how named ruleset contexts hold
 * separate definitions, and that bad configuration values are refused. Records attaches a handler
 * to RuleSession.RL_LOGGER when built and detaches it on close; try-with-resources closes it, so
 * no later session adds to its list. Each other test builds its own sessions from engine.config().
 */
package oracle.rules.rl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import oracle.rules.rl.exceptions.Messages;
import oracle.rules.rl.exceptions.MultipleDefinitionException;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.exceptions.UndefinedException;

/** Output to a writer, logging on and off, and named ruleset contexts. */
class OutputTest {

    /** Collects the records logged on the rule language logger while it is attached. */
    static class Records extends Handler implements AutoCloseable {
        /**
         * Filled by publish in logging order; outputAndLogging reads it by index.
         */
        final List<LogRecord> records = new ArrayList<LogRecord>();

        Records() {
            // Attached at construction, so records logged before this point are missed.
            Logger.getLogger(RuleSession.RL_LOGGER).addHandler(this);
        }

        public void publish(LogRecord r) {
            records.add(r);
        }

        public void flush() {
        }

        /**
         * Detaches, so the handler stops collecting once the try block ends.
         */
        public void close() {
            Logger.getLogger(RuleSession.RL_LOGGER).removeHandler(this);
        }
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void outputAndLogging(Engines engine) throws Exception {
        RuleSession rs = new RuleSession(engine.config());
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out, true);
        rs.setOutputWriter(writer);
        // A char, long, double, boolean and String each print as in Java; run() then fires r,
        // printing 7 and "in rule".
        rs.executeRuleset("class X { int v; }\n"
            + "rule r { if (fact X x) { println(x.v); println(\"in rule\"); } }\n"
            + "println('c'); println(2L); println(1.5); println(true); println(\"s\"); assert(new X(v: 7)); run();");
        assertEquals(Arrays.asList("c", "2", "1.5", "true", "s", "7", "in rule"),
            Arrays.asList(out.toString().split("\n")));

        try (Records log = new Records()) {
            // logging is on by default; without a writer of the caller's, output goes to the log
            RuleSession logged = new RuleSession(engine.config());
            assertEquals(RuleSession.RL_LOGGER, logged.getLogger().getName());
            logged.executeRuleset("println(\"to the log\");");
            assertThrows(UndefinedException.class, () -> logged.executeRuleset("nothing();"));
            // Index 0 is the println and index 1 the error, which assumes nothing else logs on
            // this logger in between.
            LogRecord line = log.records.get(0);
            assertEquals(Level.INFO, line.getLevel());
            assertEquals("to the log", line.getMessage());
            LogRecord error = log.records.get(1);
            assertEquals(Level.SEVERE, error.getLevel());
            assertEquals("RUL-00020", error.getMessage());
            // Parameter 5 carries the name of the undefined function.
            assertEquals("nothing", error.getParameters()[5]);
            assertEquals(Messages.class.getName(), error.getResourceBundleName());

            log.records.clear();
            Map<String, Object> config = engine.config();
            config.put(RuleSession.CFG_LOGGING, false);
            RuleSession silent = new RuleSession(config);
            assertNull(silent.getLogger());
            // The writer catches output, so only the error could reach the log, and the test
            // checks that nothing does.
            silent.setOutputWriter(writer);
            assertThrows(UndefinedException.class, () -> silent.executeRuleset("nothing();"));
            assertTrue(log.records.isEmpty());
        }
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void namedRulesetContexts(Engines engine) throws Exception {
        Engines.Session s = engine.session();
        RuleSession rs = s.rs;
        s.run("class X { int v; }");
        rs.setRulesetName("a");
        assertEquals("a", rs.getRulesetName());
        // the rule calls f before the text defines it again
        String text = "rule r { if (fact X x) { println(\"r \" + f() + \" \" + x.v); } }\n"
            + "function f() returns int { return %d; } %s g = %s;";
        s.run(String.format(text, 1, "int", "10"));
        s.run(String.format(text, 2, "String", "\"twenty\""));
        // f now returns 2 and g is the String "twenty"; r, defined again, sees f return 2 when
        // run("a") fires the rules of a.
        assertEquals("2 twenty\nr 2 1\n", s.run("println(f() + \" \" + g); assert(new X(v: 1)); run(\"a\");"));

        rs.setRulesetName("b");
        s.run("function f() returns int { return 3; }");
        rs.setRulesetName("main");
        assertEquals("main", rs.getRulesetName());
        s.run("function f() returns int { return 4; }");
        // A second definition of f is refused in main, while context a accepted one.
        assertThrows(MultipleDefinitionException.class, () -> rs.executeRuleset("function f() returns int { return 5; }"));
        // 4 from main, 2 from a, 3 from b.
        assertEquals("4 2 3\n", s.run("println(f() + \" \" + a.f() + \" \" + b.f());"));

        // the failure above left the contexts in place; a redefinition may change the return type
        rs.setRulesetName("a");
        s.run("function v() { }");
        // f now returns a String, so "six" + 1 is "six1", and v changes from no result to int 5.
        assertEquals("six1 5\n", s.run("function f() returns String { return \"six\"; } function v() returns int { return 5; }"
            + " println(f() + 1 + \" \" + v());"));
        assertEquals("six", rs.callFunction("a.f"));
        s.run("function f() returns int { return 6; }");
        // main.f still returns 4 while a's f is 6.
        assertEquals("6 4\n", s.run("println(f() + \" \" + main.f());"));
    }

    @Test
    void wrongConfigValuesAreRefused() {
        // Each entry pairs a configuration key with a value the session must refuse.
        Object[][] wrong = {
            {RuleSession.CFG_WATCH, "31"},
            {RuleSession.CFG_DECISION_TRACE_LEVEL, -1},
            {RuleSession.CFG_DECISION_TRACE_LIMIT, -1},
        };
        for (Object[] entry : wrong) {
            // A fresh map per entry, so each session sees just one wrong value.
            Map<String, Object> config = Engines.RETE.config();
            config.put((String) entry[0], entry[1]);
            RLException e = assertThrows(RLException.class, () -> new RuleSession(config));
            assertEquals("RUL-00082", e.getMsgID());
        }
    }
}
