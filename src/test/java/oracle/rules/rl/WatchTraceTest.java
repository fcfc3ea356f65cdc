/*
 * Checks, for every engine in Engines, what a rule session reports in its watch text and in its
 * decision trace. Each test builds a RuleSession from the engine's config map and wraps it in
 * Engines.Session. It compiles a rule, runs script snippets, and then checks either the text each
 * run returns or the entries from callFunction("getDecisionTrace"). With RULE, a fact X with v 15
 * fires big once, becomes v 1, and no longer matches.
 */
package oracle.rules.rl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import oracle.rules.rl.trace.ActivationTrace;
import oracle.rules.rl.trace.BeanProperty;
import oracle.rules.rl.trace.DecisionTrace;
import oracle.rules.rl.trace.FactOperation;
import oracle.rules.rl.trace.FactTrace;
import oracle.rules.rl.trace.ResetTrace;
import oracle.rules.rl.trace.RuleTrace;
import oracle.rules.rl.trace.RulesetStackOperation;
import oracle.rules.rl.trace.RulesetStackTrace;
import oracle.rules.rl.trace.TraceEntry;

/** Watch output and the decision trace. */
class WatchTraceTest {

    /**
     * Because the action sets v to 1, the condition v > 10 turns false, so each matching fact
     * fires big at most once instead of looping.
     */
    private static final String RULE = "class X { int v; }\n"
        + "rule big { if (fact X x && x.v > 10) { modify(x, v: 1); } }\n";

    /** The lines of the output that start with the prefix. */
    static List<String> lines(String out, String prefix) {
        // Keeps matching lines in output order, and the prefix match includes leading spaces.
        // Empty output splits to a single empty string, which matches no non-empty prefix, so the
        // result is an empty list.
        List<String> found = new ArrayList<String>();
        for (String line : out.split("\n")) {
            if (line.startsWith(prefix)) {
                found.add(line);
            }
        }
        return found;
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void watch(Engines engine) throws Exception {
        Map<String, Object> config = engine.config();
        // The watch flags are OR-ed bits, so only fact and focus events print and compiling RULE
        // returns an empty string.
        config.put(RuleSession.CFG_WATCH, RuleSession.WATCH_FACTS | RuleSession.WATCH_FOCUS);
        Engines.Session s = new Engines.Session(new RuleSession(config));
        assertEquals("", s.run(RULE));
        // The expected order is assert, focus push at run, the modify shown as <=> with the new
        // value 1, then the pop that empties the stack.
        assertEquals(" ==> f-1 main.X(v : 15)\n ==> Focus main, Ruleset stack: {\"main\"}\n <=> f-1 main.X(v : 1)\n"
            + " <== Focus main, Ruleset stack: {}\n", s.run("assert(new X(v: 15)); run();"));

        // A new session is built from the updated map with every watch kind on.
        config.put(RuleSession.CFG_WATCH, RuleSession.WATCH_ALL);
        s = new Engines.Session(new RuleSession(config));
        // one compilation line naming the rule, whatever its form
        String compiled = s.run(RULE);
        assertEquals(1, compiled.split("\n").length);
        assertTrue(compiled.contains("main.big"));
        // The second fact has v 2, which fails v > 10, so only f-1 activates and fires. The final
        // retract prints f-1 with its modified value 1.
        String out = s.run("X x = new X(v: 15); assert(x); assert(new X(v: 2)); run(); showFacts(); retract(x);");
        assertEquals(Arrays.asList(" ==> f-1 main.X(v : 15)"), lines(out, " ==> f-1"));
        assertEquals(1, lines(out, "==> Activation: main.big :").size());
        assertEquals(Arrays.asList("Fire 1 main.big f-1"), lines(out, "Fire"));
        assertEquals(Arrays.asList(" <=> f-1 main.X(v : 1)"), lines(out, " <=>"));
        assertEquals(Arrays.asList(" ==> Focus main, Ruleset stack: {\"main\"}"), lines(out, " ==> Focus"));
        assertEquals(Arrays.asList(" <== Focus main, Ruleset stack: {}"), lines(out, " <== Focus"));
        // These f- lines come from showFacts, which puts three spaces after the id.
        assertTrue(lines(out, "f-").containsAll(Arrays.asList("f-1   main.X(v : 1)", "f-2   main.X(v : 2)")));
        assertTrue(out.endsWith(" <== f-1 main.X(v : 1)\n"));

        // With all watches cleared, asserting f-3 (v 20) and firing big prints nothing, and f-3
        // ends at v 1.
        assertEquals("", s.run("clearWatchAll(); assert(new X(v: 20)); run();"));
        // the agenda as a rule sees it: what is pending
        out = s.run("watchRules(); rule show { priority = 5; if (fact X x && x.v == 0) { showActivations(); } }\n"
            + "assert(new X(v: 0)); assert(new X(v: 30)); run();");
        // f-4 (v 0) matches show and f-5 (v 30) matches big. Priority 5 makes show fire first,
        // while big's activation for f-5 is still pending.
        assertEquals(Arrays.asList("Fire 1 main.show f-4", "Fire 2 main.big f-5"), lines(out, "Fire"));
        // showActivations inside show lists the one pending activation, big on f-5.
        assertEquals(1, lines(out, "[Activation: main.big f-5 ;").size());
        assertEquals(1, lines(out, "For a total of 1 activation.").size());
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void decisionTrace(Engines engine) throws Exception {
        Map<String, Object> config = engine.config();
        config.put(RuleSession.CFG_DECISION_TRACE_LEVEL, RuleSession.DECISION_TRACE_PRODUCTION);
        Engines.Session s = new Engines.Session(new RuleSession(config));
        RuleSession rs = s.rs;
        s.run(RULE);
        // The entries checked below begin with the script's assert, so nothing from compiling RULE
        // is expected in them.
        rs.callFunction("getDecisionTrace");
        s.run("X x = new X(v: 15); assert(x); run(); retract(x); reset();");
        List<TraceEntry> entries = ((DecisionTrace) rs.callFunction("getDecisionTrace")).getTraceEntries();
        List<Class<?>> kinds = new ArrayList<Class<?>>();
        for (TraceEntry e : entries) {
            kinds.add(e.getClass());
        }
        // Expected order: assert, push, fire, modify, pop, retract, reset.
        assertEquals(Arrays.asList(FactTrace.class, RulesetStackTrace.class, RuleTrace.class, FactTrace.class,
            RulesetStackTrace.class, FactTrace.class, ResetTrace.class), kinds);
        FactTrace asserted = (FactTrace) entries.get(0);
        assertEquals(FactOperation.ASSERT, asserted.getOperation());
        assertEquals("main.X", asserted.getFactType());
        // Index 0 is the only declared field, v, and its value is compared as a string.
        BeanProperty v = asserted.getFactObject().getProperties().get(0);
        assertEquals("v", v.getName());
        assertEquals("15", v.getValue().getString());
        RulesetStackTrace push = (RulesetStackTrace) entries.get(1);
        assertEquals(RulesetStackOperation.PUSH, push.getOperation());
        assertEquals(Arrays.asList("main"), push.getRulesetStack());
        RuleTrace fired = (RuleTrace) entries.get(2);
        assertEquals("main.big", fired.getRuleName());
        assertEquals(1, fired.getSequenceNumber());
        FactTrace modified = (FactTrace) entries.get(3);
        assertEquals(FactOperation.MODIFY, modified.getOperation());
        // getInRule names the rule whose action made the modify.
        assertEquals("main.big", modified.getInRule());
        assertEquals("1", modified.getFactObject().getProperties().get(0).getValue().getString());
        assertEquals(RulesetStackOperation.POP, ((RulesetStackTrace) entries.get(4)).getOperation());
        assertEquals(FactOperation.RETRACT, ((FactTrace) entries.get(5)).getOperation());

        // development level adds activations; the limit cuts the trace
        s.run("setDecisionTraceLevel(2); setDecisionTraceLimit(3); assert(new X(v: 16)); run();");
        entries = ((DecisionTrace) rs.callFunction("getDecisionTrace")).getTraceEntries();
        assertEquals(3, entries.size());
        // assertEquals compares the autoboxed Integer 2 with the returned object.
        assertEquals(2, rs.callFunction("getDecisionTraceLevel"));
        s.run("setDecisionTraceLimit(100); assert(new X(v: 17)); run();");
        entries = ((DecisionTrace) rs.callFunction("getDecisionTrace")).getTraceEntries();
        ActivationTrace activation = null;
        // Keeps the last ActivationTrace. If none is found, activation stays null and the next
        // line throws.
        for (TraceEntry e : entries) {
            if (e instanceof ActivationTrace) {
                activation = (ActivationTrace) e;
            }
        }
        assertEquals("main.big", activation.getRuleName());
        // Ties the activation to the fact id of the trace's first entry, which is cast as a
        // FactTrace.
        assertTrue(activation.getFactIds().contains(((FactTrace) entries.get(0)).getFactId()));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void setDecisionTraceLevelStartsANewTraceShowingEveryValue(Engines engine) throws Exception {
        // go sets the trace level on each call before asserting an A whose sub is a second A with
        // no sub of its own.
        Engines.Session s = engine.frozenSession("class A { int x; int y; String p; String q; A sub; }\n"
            + "rule r { if (fact A a && a.x > 0) { modify(a, x: 0); } }\n"
            + "function go() { setDecisionTraceLevel(1); assert(new A(x: 5, y: 5, p: \"s\", q: \"s\","
            + " sub: new A(x: 5, y: 5, p: \"s\", q: \"s\"))); run(); }");
        // The limit is set once, before both calls to go.
        s.rs.callFunctionWithArgument("setDecisionTraceLimit", 3);
        s.rs.callFunction("go");
        // Because the second setDecisionTraceLevel starts a new trace, the entries come only from
        // this call. With a limit of 3 they are assert, push and fire, and the firing is numbered
        // 1 again.
        s.rs.callFunction("go");
        // the second call's trace, numbered from 1 and filled up to the limit
        List<TraceEntry> entries = ((DecisionTrace) s.rs.callFunction("getDecisionTrace")).getTraceEntries();
        assertEquals(3, entries.size());
        assertEquals(1, ((RuleTrace) entries.get(2)).getSequenceNumber());
        // equal values of the fact and of the bean it holds are each shown
        List<BeanProperty> props = new ArrayList<BeanProperty>(((FactTrace) entries.get(0)).getFactObject().getProperties());
        // Removes index 4, the sub property (fifth declared, after x, y, p, q), and appends the
        // nested bean's properties. Its last property, sub, is null.
        props.addAll(props.remove(4).getValue().getBeanObject().getProperties());
        List<String> values = new ArrayList<String>();
        for (BeanProperty p : props) {
            values.add(p.getName() + "=" + p.getValue().getString());
        }
        assertEquals(Arrays.asList("x=5", "y=5", "p=s", "q=s", "x=5", "y=5", "p=s", "q=s", "sub=null"), values);
    }
}
