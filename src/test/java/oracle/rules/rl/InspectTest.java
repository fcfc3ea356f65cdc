/*
 * Checks the RuleSession inspection API on each engine: parseRuleset reports symbols and fact
 * classes without defining them, fact and ruleset queries run after SHOP executes, and global
 * variables are read and written with type conversion or refusal. Most tests reuse SHOP in a fresh
 * session. The list and names helpers turn iterators and symbol lists into values that
 * assertEquals can compare.
 */
package oracle.rules.rl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import oracle.rules.rl.common.Symbol;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.exceptions.TypeCheckException;
import oracle.rules.rl.exceptions.UndefinedException;

/** Parse without running; look into working memory and rulesets; global variables. */
class InspectTest {

    /** A Java fact class. */
    public static class Bean {
    }

    /**
     * bump increments count and returns it, so the first call returns 1, or 42 once count is set
     * to 41.
     */
    private static final String SHOP =
        "ruleset shop {\n"
        + "  public class Order { public int n; }\n"
        + "  fact class oracle.rules.rl.InspectTest$Bean;\n"
        + "  int count = 0;\n"
        + "  function bump() returns int { count++; return count; }\n"
        + "  rule big { priority = 5; if (fact Order o && o.n > 1) { println(\"big \" + o.n); } }\n"
        + "  rule bean { if (fact oracle.rules.rl.InspectTest$Bean b) { println(\"bean\"); } }\n"
        + "}\n";

    @ParameterizedTest
    @EnumSource(Engines.class)
    void parseLeavesEngineUnchanged(Engines engine) throws Exception {
        Engines.Session s = engine.session();
        RuleSession rs = s.rs;
        // Parsing only, so nothing here is defined in the session.
        RuleSession.ParsedRulesetInfo info = rs.parseRuleset(SHOP);
        assertEquals("[shop.bump]", names(info.getSymbols().getFunctions()));
        assertEquals("[shop.count]", names(info.getSymbols().getVariables()));
        assertEquals("[shop.Order]", names(info.getSymbols().getClasses()));
        assertEquals("[oracle.rules.rl.InspectTest$Bean, shop.Order]", names(info.getFactClasses().getFactClasses()));
        // The whole text is one top-level item, the ruleset shop.
        assertEquals(1, info.getParseTree().getRuleOrClassDefOrFunction().size());
        // The Reader overload yields the same symbols as the String one.
        assertEquals(1, rs.parseRuleset(new StringReader(SHOP)).getSymbols().getFunctions().size());

        // The parse defined neither the function nor the ruleset.
        assertThrows(UndefinedException.class, () -> rs.callFunction("shop.bump"));
        assertNull(rs.getRuleset("shop"));
        s.run(SHOP);
        // count starts at 0 once the text runs, so bump returns 1.
        assertEquals(1, rs.callFunction("shop.bump"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void factsAndRulesets(Engines engine) throws Exception {
        Engines.Session s = engine.session();
        // Three Orders, including gone with n 9, plus a Bean and a string are asserted; retracting
        // gone leaves 4 facts. No run() is called, so no rule fires.
        s.run(SHOP + "Object gone = new shop.Order(n: 9);\n"
            + "assert(new shop.Order(n: 1)); assert(new shop.Order(n: 2)); assert(gone);\n"
            + "assert(new oracle.rules.rl.InspectTest$Bean()); assert(\"text\"); retract(gone);\n");
        RuleSession rs = s.rs;
        assertEquals(4, Engines.count(rs));
        assertEquals(4, list(rs.getFactIds()).size());
        TreeSet<Integer> orders = new TreeSet<Integer>();
        for (Object o : list(rs.getFactObjects(rs.getClassFilter("shop.Order")))) {
            // n is read through the RLClass property; the TreeSet makes the comparison independent
            // of fact order.
            orders.add(((RLObject) o).getRLClass().getProperty("n").getInt((RLObject) o));
        }
        assertEquals("[1, 2]", orders.toString());
        List<Object> beans = list(rs.getFactObjects(rs.getClassFilter("oracle.rules.rl.InspectTest$Bean")));
        // A Java fact class yields the Java object itself.
        assertEquals(Bean.class, beans.get(0).getClass());
        assertEquals(1, beans.size());

        Ruleset shop = rs.getRuleset("shop");
        assertEquals("[bean, big]", new TreeSet<String>(shop.getRules().keySet()).toString());
        assertEquals(5, shop.getRule("big").getPriority());
        assertEquals("shop", shop.getRule("big").getRuleset().getName());
        // main is listed although SHOP defines only shop.
        assertEquals("[main, shop]", new TreeSet<String>(rs.getRulesets().keySet()).toString());
        assertNull(rs.getRuleset("nosuch"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void readsAndWritesVariables(Engines engine) throws Exception {
        Engines.Session s = engine.session();
        s.run(SHOP + "long total = 0; Integer boxed = Integer.valueOf(1);\n");
        RuleSession rs = s.rs;
        // With count at 41, bump raises it to 42, which getVariable then reports.
        rs.setVariable("shop.count", 41);
        assertEquals(42, rs.callFunction("shop.bump"));
        assertEquals(42, rs.getVariable("shop.count"));
        // An Integer 5 stored into the long total reads back as 5L, while the Integer variable
        // boxed stays an Integer.
        rs.setVariable("total", 5);
        assertEquals(5L, rs.getVariable("total"));
        rs.setVariable("boxed", 7);
        assertEquals(7, rs.getVariable("boxed"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void setVariableStoresTheVariablesType(Engines engine) throws Exception {
        Engines.Session s = engine.frozenSession("double d = 1.5; int i = 0; long n = 0;\n"
            + "function show() { println(\"\" + d + \" \" + i + \" \" + n); }\n");
        // int 5 is stored into the double as 5.0, and char 'x' into the int as 120; show prints
        // these converted values.
        s.rs.setVariable("d", 5);
        s.rs.setVariable("i", 'x');
        s.rs.setVariable("n", 7);
        s.rs.callFunction("show");
        assertEquals("5.0 120 7\n", s.output());
        assertEquals(5.0, s.rs.getVariable("d"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void errorPaths(Engines engine) throws Exception {
        // The rule has no name; parsing and executing must report the same id and message.
        String bad = "int x = 1;\nrule { }\n";
        RLException parsed = assertThrows(RLException.class, () -> engine.session().rs.parseRuleset(bad));
        RLException executed = assertThrows(RLException.class, () -> engine.session().run(bad));
        assertEquals(executed.getMsgID(), parsed.getMsgID());
        assertEquals(executed.getMessage(), parsed.getMessage());

        Engines.Session s = engine.session();
        s.run(SHOP);
        RuleSession rs = s.rs;
        assertThrows(UndefinedException.class, () -> rs.getClassFilter("no.Such"));
        // A String is refused for an int with RUL-00010, and a long at 434 is refused as well.
        assertEquals("RUL-00010", assertThrows(TypeCheckException.class, () -> rs.setVariable("shop.count", "1")).getMsgID());
        assertThrows(TypeCheckException.class, () -> rs.setVariable("shop.count", 1L));
        assertThrows(UndefinedException.class, () -> rs.getVariable("shop.nosuch"));
        assertThrows(UndefinedException.class, () -> rs.setVariable("nosuch", 1));
        // count is still 0, so none of the failed calls changed it.
        assertEquals(0, rs.getVariable("shop.count"));
    }

    /**
     * Drains the iterator, so it cannot be read again afterwards.
     */
    private static List<Object> list(Iterator<?> it) {
        List<Object> l = new ArrayList<Object>();
        while (it.hasNext()) {
            l.add(it.next());
        }
        return l;
    }

    /**
     * Full names in list order, formatted by List.toString as "[a, b]".
     */
    private static String names(List<? extends Symbol> symbols) {
        List<String> l = new ArrayList<String>();
        for (Symbol s : symbols) {
            l.add(s.getFullName());
        }
        return l.toString();
    }
}
