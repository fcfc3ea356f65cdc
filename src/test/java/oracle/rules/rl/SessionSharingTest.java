/*
 * Checks on each engine that one shop ruleset (an order class, a constant, a running sum, two
 * functions and two rules) behaves the same in a frozen session, in peers built from it, and in a
 * copy written and read back with Java serialization. Orders are added through the ruleset's own
 * add function, and only shop's rules are fired. A peer shares its session's definitions but keeps
 * its own facts and variables. A session that ran actions while loading cannot get peers.
 */
package oracle.rules.rl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import oracle.rules.rl.exceptions.RLException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * A session frozen after loading its rulesets, peers sharing a session's
 * definitions with their own working memory, and a session written and read back.
 */
class SessionSharingTest {

    /**
     * bigOrder fires on open orders above BIG and adds 5%, so 3000 prints 150.0; its modify to
     * checked takes the order out of its own pattern, so each order fires it once. totals prints
     * only for two or more orders.
     */
    private static final String RULES =
        "ruleset shop {\n"
        + "  public class Order { public String id; public double total; public String status = \"open\"; }\n"
        + "  final double BIG = 1000.0;\n"
        + "  double sum = 0;\n"
        + "  function discount(double total) returns double { return total > BIG ? total * 0.05 : 0; }\n"
        + "  function add(String id, double total) { assert(new Order(id: id, total: total)); }\n"
        + "  rule bigOrder {\n"
        + "    priority = 10;\n"
        + "    if (fact Order(status: \"open\") o && o.total > BIG) {\n"
        + "      sum += o.total; println(\"big \" + o.id + \" \" + discount(o.total)); modify(o, status: \"checked\");\n"
        + "    }\n"
        + "  }\n"
        + "  rule totals { if (aggregate fact Order o : count() n && n > 1) { println(n + \" orders\"); } }\n"
        + "}\n";

    /**
     * The call goes through shop.add, so the Order class is resolved inside the shop ruleset.
     */
    private static void add(Engines.Session s, String id, double total) throws RLException {
        s.rs.callFunctionWithArguments("shop.add", new Object[] {id, total});
    }

    /**
     * Fires the shop ruleset, then returns the output collected since the last read.
     */
    private static String run(Engines.Session s) throws RLException {
        s.rs.callFunctionWithArgument("run", "shop");
        return s.output();
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void frozenSessionRunsItsRulesetsAndRefusesMore(Engines engine) throws Exception {
        // The extra text runs after loading, so a1 (2000) has already fired and sum starts at
        // 2000.
        Engines.Session s = engine.frozenSession(RULES, "shop.add(\"a1\", 2000.0); run(\"shop\");");
        assertTrue(s.rs.isFrozen());
        assertEquals(2000.0, s.rs.getVariable("shop.sum"));
        assertEquals("RUL-00108", assertThrows(RLException.class, () -> s.rs.executeRuleset("int x = 1;")).getMsgID());
        assertEquals("RUL-00108", assertThrows(RLException.class, () -> s.rs.parseRuleset("int x = 1;")).getMsgID());
        add(s, "a3", 3000.0);
        // bigOrder has priority 10 and fires first; totals then counts a1 and a3, giving 2 orders.
        assertEquals("big a3 150.0\n2 orders\n", run(s));
        assertEquals(5000.0, s.rs.getVariable("shop.sum"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void peersShareDefinitionsButNotFacts(Engines engine) throws Exception {
        Engines.Session s = engine.frozenSession(RULES);
        Engines.Session p = new Engines.Session(new RuleSession(s.rs));
        assertTrue(s.rs.hasPeers());
        assertTrue(p.rs.hasPeers());
        add(p, "p1", 2000.0);
        assertEquals("big p1 100.0\n", run(p));
        // The peer's order never reaches s, so nothing fires there.
        assertEquals("", run(s));
        assertEquals(0, Engines.count(s.rs));
        add(s, "s1", 3000.0);
        add(s, "s2", 4000.0);
        // s counts only its own two orders, not p1.
        assertEquals(Engines.lines("2 orders", "big s1 150.0", "big s2 200.0"),
                     Engines.sorted(run(s)));
        assertEquals(1, Engines.count(p.rs));
        // Variables are per session: p's sum is just p1's 2000, untouched by s's 7000.
        assertEquals(2000.0, p.rs.getVariable("shop.sum"));

        // new definitions are refused on both sides of an unfrozen session
        RuleSession open = new RuleSession(engine.quietConfig());
        open.executeRuleset(RULES);
        RuleSession peer = new RuleSession(open);
        for (RuleSession r : new RuleSession[] {open, peer}) {
            // Once a peer exists, both the source and the peer refuse new RL text.
            assertEquals("RUL-00095", assertThrows(RLException.class, () -> r.executeRuleset("int y = 1;")).getMsgID());
        }

        // actions run at once make a session unsafe to have peers
        RuleSession acted = new RuleSession(engine.quietConfig());
        // The trailing call asserts an order during loading.
        acted.executeRuleset(RULES + "shop.add(\"a\", 1.0);");
        assertFalse(acted.isSafeToHavePeers());
        assertThrows(RLException.class, () -> new RuleSession(acted));
        assertFalse(acted.hasPeers());
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void peerHasTheStrategyOfItsSession(Engines engine) throws Exception {
        Engines.Session s = engine.frozenSession(RULES);
        s.rs.callFunctionWithArgument("setStrategy", "breadth");
        Engines.Session p = new Engines.Session(new RuleSession(s.rs));
        // The peer takes its session's breadth strategy, which getStrategy reports as queue.
        assertEquals("queue", p.rs.callFunction("getStrategy").toString());
        add(p, "p1", 2000.0);
        add(p, "p2", 3000.0);
        // With queue order, p1 fires before p2.
        assertEquals("big p1 100.0\nbig p2 150.0\n2 orders\n", run(p));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void readBackSessionGoesOnWorking(Engines engine) throws Exception {
        Engines.Session s = engine.frozenSession(RULES,
            "shop.add(\"a1\", 1500.0); shop.add(\"a2\", 20.0); shop.sum = 1.0;");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(s.rs);
        out.close();
        Engines.Session c = new Engines.Session((RuleSession) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject());
        assertEquals(2, Engines.count(c.rs));
        // The copy keeps the facts and the variable value set before writing.
        assertEquals(1.0, c.rs.getVariable("shop.sum"));
        String expected = run(s);
        // Only a1 is above BIG: 1500 times 0.05 is 75.0.
        assertEquals("big a1 75.0\n2 orders\n", expected);
        assertEquals(expected, run(c));
        // 1.0 plus a1's 1500.
        assertEquals(1501.0, c.rs.getVariable("shop.sum"));
        assertEquals(150.0, c.rs.callFunctionWithArgument("shop.discount", 3000.0));
        add(c, "a3", 2000.0);
        // The copy now holds three orders, so totals fires again with 3.
        assertEquals("big a3 100.0\n3 orders\n", run(c));
    }
}
