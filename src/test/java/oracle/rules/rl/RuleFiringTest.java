package oracle.rules.rl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import oracle.rules.rl.exceptions.RLException;

/**
 * Facts and rule firing, driven by RL text and callFunction("run"): assert, retract and
 * modify, conditions, aggregates, rule properties and the ruleset stack, on both engines.
 */
class RuleFiringTest {

    /** A Java bean fact class. */
    public static class Bean {
        private String name;
        private int v;
        private int[] arr;

        public Bean(String name, int v) {
            this.name = name;
            this.v = v;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getV() {
            return v;
        }

        public void setV(int v) {
            this.v = v;
        }

        public int[] getArr() {
            return arr;
        }

        public void setArr(int[] arr) {
            this.arr = arr;
        }
    }

    /** A custom aggregate: the product of the values, written against the interface as it is. */
    public static class Product implements IncrementalAggregate {
        /**
         * Starts at 1 so that the first add yields the value itself; remove divides it back out,
         * e.g. 6 / 2 * 5 = 15 when x goes from 2 to 5.
         */
        private long product;

        public void initialize() {
            product = 1;
        }

        public void add(long value) {
            product *= value;
        }

        public void remove(long value) {
            product /= value;
        }

        public Object getResult() {
            return product;
        }

        public boolean isValid() {
            return true;
        }
    }

    /**
     * The binary name, with $ for the nested class, is how the RL text refers to Bean.
     */
    private static final String BEAN = "oracle.rules.rl.RuleFiringTest$Bean";

    /** Runs RL text, then run(), and returns the lines printed, sorted. */
    private static String fire(Engines.Session s, String rl) throws RLException {
        // run() is appended so the actions take place; the lines are sorted because this helper
        // does not assert firing order.
        return Engines.sorted(s.run(rl + "\nrun();"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void firesOncePerMatchAndAgainAfterAModifyOfWhatItTests(Engines engine) throws Exception {
        Engines.Session s = engine.quietSession();
        s.run("fact class " + BEAN + ";\n"
            + "class P { String name; int v; }\n"
            + "rule pair { if (fact P p && fact " + BEAN + " b && p.v == b.v) {"
            + " println(\"pair \" + p.name + \" \" + b.name); } }\n"
            + "P x = new P(name: \"x\", v: 1);\n"
            + BEAN + " a = new " + BEAN + "(\"a\", 1);\n"
            + BEAN + " b = new " + BEAN + "(\"b\", 2);\n"
            + "assert(x); assert(a); assert(b);\n");
        s.rs.callFunction("run");
        assertEquals("pair x a\n", s.output());
        // The match of x and a already fired, so a second run finds no activation and prints
        // nothing.
        s.rs.callFunction("run");
        assertEquals("", s.output());
        // The rule does not test name, so changing it makes no new activation.
        assertEquals("", fire(s, "modify(x, name: \"y\");"));
        // b now has v 1 like x, a new match; x is printed under its new name y.
        assertEquals("pair y b\n", fire(s, "modify(b, v: 1);"));
        // a is gone and b moves away from x, then x follows to 3; the match of x and b comes back
        // and fires again.
        assertEquals("pair y b\n", fire(s, "retract(a); modify(b, v: 3); modify(x, v: 3);"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void modifyInABlockAndToAnEqualValue(Engines engine) throws Exception {
        // a modify inside an if of the actions, and of a float (byte code: frozen); an equal value
        // that is another object is set all the same, on RL and Java objects, facts or not
        Engines.Session s = engine.frozenSession("class A { int x; int[] arr; float f; }\nfact class " + BEAN + ";\n"
            + "rule r { if (fact A a && a.x < 3) { if (a.x >= 0) { modify(a, x: a.x + 1); } println(\"r \" + a.x); } }\n"
            + "function go() { A a = new A(arr: new int[] {1}); assert(a); run(); A b = new A(arr: new int[] {1});"
            + " " + BEAN + " c = new " + BEAN + "(\"c\", 1); c.arr = new int[] {1}; assert(c);"
            + " " + BEAN + " d = new " + BEAN + "(\"d\", 1); d.arr = new int[] {1}; int[] y = new int[] {1};"
            + " modify(a, arr: y, f: 2.5f); modify(b, arr: y); modify(c, arr: y); modify(d, arr: y); y[0] = 9;"
            + " println(a.arr[0] + \" \" + b.arr[0] + \" \" + c.arr[0] + \" \" + d.arr[0] + \" \" + a.f); run(); }");
        // r raises a.x from 0 to 3 and prints the new value each time; at 3 the test fails, so the
        // later modify of a does not fire it.
        s.rs.callFunction("go");
        // All four objects print 9 because each holds the one array y that was changed after the
        // modify; a.f reads 2.5.
        assertEquals(Engines.lines("r 1", "r 2", "r 3", "9 9 9 9 2.5"), s.output());
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void conditions(Engines engine) throws Exception {
        Engines.Session s = engine.quietSession();
        String out = fire(s, "class P { String name; int a; String k; }\n"
            + "class Q { String name; int a; String k; }\n"
            + "class C { String name; P best; association top references P using best; }\n"
            + "rule attr { if (fact P(a: 3, name: var n) p) { println(\"attr \" + n); } }\n"
            + "rule join { if (fact P p && fact Q q && p.k == q.k) { println(\"join \" + p.name + q.name); } }\n"
            + "rule none { if (fact P p && !(fact Q q && q.k == p.k)) { println(\"none \" + p.name); } }\n"
            + "rule some { if (exists(fact Q q && q.a > 2) && fact P p) { println(\"some \" + p.name); } }\n"
            + "rule either { if (fact P(a: 1) p || fact P(k: \"B\") q) { println(\"either\"); } }\n"
            // each alternative binds its own x
            + "rule same { if (fact P(a: 3) x || fact Q(a: 5) x) { println(\"same\"); } }\n"
            + "rule path { if (fact C c / top[a > 2] t) { println(\"path \" + c.name + t.name); } }\n"
            + "rule div { if (fact P p && 10 / p.a > 2 && 7.0 / p.a > 2 && p.a % 2 == 1 && p.a ** 2 > 0"
            + " && (double) p.a / 2 > 0.4 && (short) p.a + (byte) p.a + (char) p.a > 0) {"
            + " println(\"div \" + p.name); } }\n"
            + "P p1 = new P(name: \"p1\", a: 3, k: \"A\"); P p2 = new P(name: \"p2\", a: 1, k: \"B\");\n"
            + "assert(p1); assert(p2); assert(new C(name: \"c\", best: p1));");
        // p2 gives two lines of either, one per alternative it matches (a 1 and k B); div holds
        // for a = 3 and a = 1 alike, e.g. 10 / 1 > 2 and 1 / 2.0 > 0.4.
        assertEquals(Engines.lines("attr p1", "div p1", "div p2", "either", "either", "none p1", "none p2", "path cp1", "same"), out);
        // exists becomes true; the match of not goes
        assertEquals(Engines.lines("join p1q1", "same", "some p1", "some p2"),
            fire(s, "Q q1 = new Q(name: \"q1\", a: 5, k: \"A\"); assert(q1);"));
        // a fact after the exists that holds already: only the new match fires
        assertEquals(Engines.lines("none p3", "some p3"), fire(s, "assert(new P(name: \"p3\", a: 4, k: \"C\"));"));
        // another Q for the exists, and one it does not test
        assertEquals("", fire(s, "Q q2 = new Q(name: \"q2\", a: 7, k: \"Z\"); assert(q2);"
            + " assert(new Q(name: \"q3\", a: 0, k: \"Z\"));"));
        // an alternative of the or that no longer matches before the run; one that still matches
        // after a modify of what the rule tests
        assertEquals(Engines.lines("none p4", "some p4"), fire(s, "P p4 = new P(name: \"p4\", a: 1, k: \"Y\"); assert(p4); modify(p4, a: 2);"));
        // The a: 1 alternative no longer matches p2, but k: "B" still does; the modify makes it
        // fire once more.
        assertEquals(Engines.lines("either"), fire(s, "modify(p2, a: 2);"));
        // a match of exists that goes before the run
        assertEquals(Engines.lines("none p1", "none p5"), fire(s, "assert(new P(name: \"p5\", a: 6, k: \"A\")); retract(q1); retract(q2);"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void conditionsInAFrozenSession(Engines engine) throws Exception {
        // != on a String fact itself; an || of more == tests than byte code compares inline
        StringBuilder many = new StringBuilder("p.a == 0");
        // Sixty alternatives, p.a == 0 up to p.a == 59; 57 is among them and 70 is not.
        for (int i = 1; i < 60; i++) {
            many.append(" || p.a == ").append(i);
        }
        Engines.Session s = engine.frozenSession("class P { int a; }\n"
            + "rule text { if (fact String t && t != \"a\") { println(\"text \" + t); } }\n"
            + "rule many { if (fact P p && (" + many + ")) { println(\"many \" + p.a); } }\n"
            + "function go() { assert(\"a\"); assert(\"b\"); assert(new P(a: 57)); assert(new P(a: 70)); run(); }");
        s.rs.callFunction("go");
        // Sorted because the two rules' order is not asserted; "a" is excluded by the != test.
        assertEquals(Engines.lines("many 57", "text b"), Engines.sorted(s.output()));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void aggregatesFollowTheFacts(Engines engine) throws Exception {
        Engines.Session s = engine.quietSession();
        String out = fire(s, "class P { String name; int a; }\n"
            + "rule n { if (aggregate fact P p : count() v) { println(\"count \" + v); } }\n"
            + "rule sum { if (aggregate fact P p : sum(p.a) v) { println(\"sum \" + v); } }\n"
            + "rule avg { if (aggregate fact P p : average(p.a) v) { println(\"avg \" + v); } }\n"
            + "rule min { if (aggregate fact P p : minimum(p.a) v) { println(\"min \" + v); } }\n"
            + "rule minb { if (aggregate fact P p : minimum(p.a > 2) v) { println(\"minb \" + v); } }\n"
            + "rule max { if (aggregate fact P p && p.a > 0 : maximum(p.a) v) { println(\"max \" + v); } }\n"
            + "rule col { if (aggregate fact P p : collection(p.name) v) { println(\"col \" + v.size()); } }\n"
            + "rule big { if (aggregate fact P p && p.a > 100 : count() v) { println(\"big \" + v); } }\n"
            + "rule prod { if (aggregate fact P p : oracle.rules.rl.RuleFiringTest$Product(p.a) v) {"
            + " println(\"prod \" + v); } }\n"
            + "P x = new P(name: \"x\", a: 2); P y = new P(name: \"y\", a: 3);\n"
            + "assert(x); assert(y);");
        // For a = 2 and 3: average 2.5, product 6; minb is the minimum of the booleans false and
        // true, so false.
        assertEquals(Engines.lines("avg 2.5", "big 0", "col 2", "count 2", "max 3", "min 2", "minb false", "prod 6", "sum 5"), out);
        // Values are now 5 and 3: average 4.0, product 15, both tests > 2 hold so minb is true;
        // count and col do not change and do not fire.
        assertEquals(Engines.lines("avg 4.0", "big 0", "max 5", "min 3", "minb true", "prod 15", "sum 8"), fire(s, "modify(x, a: 5);"));
        // Only 5 remains; the product goes 15 / 3 = 5 through Product.remove.
        assertEquals(Engines.lines("avg 5.0", "big 0", "col 1", "count 1", "max 5", "min 5", "minb true", "prod 5", "sum 5"), fire(s, "retract(y);"));
        // the result of a custom aggregate is an Object, which the condition may test; minimum and
        // maximum of a char (byte code: frozen)
        s = engine.frozenSession("class P { int a; }\nclass C { char c; }\n"
            + "rule prod { if (aggregate fact P p : oracle.rules.rl.RuleFiringTest$Product(p.a) v && v != null) {"
            + " println(\"prod \" + v); } }\n"
            + "rule max { if (aggregate fact C c : maximum(c.c) v) { println(\"max \" + v); } }\n"
            + "rule min { if (aggregate fact C c : minimum(c.c) v) { println(\"min \" + v); } }\n"
            + "function t() { assert(new P(a: 2)); assert(new P(a: 3)); assert(new C(c: 'b')); assert(new C(c: 'x')); run(); }");
        s.rs.callFunction("t");
        // Minimum and maximum of 'b' and 'x' print as the chars themselves.
        assertEquals(Engines.lines("max x", "min b", "prod 6"), Engines.sorted(s.output()));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void ruleProperties(Engines engine) throws Exception {
        Engines.Session s = engine.quietSession();
        // priority orders the firings; an inactive rule never fires; without loop a rule is not
        // activated again by its own modify; a mutex rulegroup lets one rule fire per match
        String out = s.run("class P { String name; int a; }\n"
            + "rule lo { priority = -1; if (fact P p) { println(\"lo\"); } }\n"
            + "rule hi { priority = 5; if (fact P p) { println(\"hi\"); } }\n"
            + "rule off { active = false; if (fact P p) { println(\"off\"); } }\n"
            + "rule once { loop = false; priority = 4; if (fact P p && p.a < 9) { println(\"once \" + p.a);"
            + " modify(p, a: p.a + 1); } }\n"
            + "mutex rulegroup g {\n"
            + "  rule m1 { priority = 3; if (fact P p && p.a > 0) { println(\"m1\"); } }\n"
            + "  rule m2 { priority = 2; if (fact P p && p.a > 0) { println(\"m2\"); } }\n"
            + "}\n"
            + "assert(new P(name: \"x\", a: 1)); run();");
        // Highest priority first: hi 5, once 4, m1 3, lo -1; m2 is shut out by m1 in the mutex
        // group and off never fires.
        assertEquals(Engines.lines("hi", "once 1", "m1", "lo"), out);

        // priorities far apart, on both strategies
        s = engine.quietSession();
        s.run("class P { int a; }\n"
            + "rule min { priority = -2147483648; if (fact P p) { println(\"min\"); } }\n"
            + "rule low { priority = -2000000000; if (fact P p) { println(\"low\"); } }\n"
            + "rule zero { if (fact P p) { println(\"zero\"); } }\n"
            + "rule high { priority = 2000000000; if (fact P p) { println(\"high\"); } }\n"
            + "rule max { priority = 2147483647; if (fact P p) { println(\"max\"); } }\n");
        // The span from min to max does not fit in an int; the order must still come out highest
        // first.
        String order = Engines.lines("max", "high", "zero", "low", "min");
        assertEquals(order, s.run("assert(new P()); run();"));
        // The same order is expected after switching to the breadth strategy.
        assertEquals(order, s.run("setStrategy(\"breadth\"); assert(new P()); run();"));

        // autofocus pushes the rule's ruleset; logical facts go with their support (logical = 1
        // with the tests that follow the pattern, and over an or)
        s = engine.quietSession();
        s.run("class P { String name; int a; } class Q { String name; } class D { String name; }\n"
            + "ruleset other { rule focus { autofocus = true; if (fact Q q) { println(\"focus \""
            + " + getRulesetStack()[0]); } } }\n"
            + "rule all { logical = true; if (fact P p && p.a > 0 && fact Q q) { assert(new D(name: \"all\")); } }\n"
            + "rule first { logical = 1; if (fact P p && p.a > 0 && fact Q q) { assert(new D(name: \"first\")); } }\n"
            + "rule alt { logical = 1; if (fact P p || fact Q q) { assert(new D(name: \"alt\")); } }\n"
            + "function ds() { println(getFactsByType(\"main.D\").size()); }\n"
            + "P x = new P(name: \"x\", a: 1); Q q = new Q(name: \"q\");");
        // Four D facts: all, first, and alt twice, once for the P and once for the Q alternative.
        assertEquals("focus other\n4\n", s.run("assert(x); assert(q); run(); ds();"));
        // all and the Q match of alt lose their support; first depends only on p and p.a > 0, so
        // it stays.
        assertEquals("2\n", s.run("retract(q); run(); ds();"));
        // p.a > 0 no longer holds, so first goes.
        assertEquals("1\n", s.run("modify(x, a: 0); run(); ds();"));
        // The last support of alt goes with x.
        assertEquals("0\n", s.run("retract(x); run(); ds();"));

        // effective start and end dates against the effective date
        s = engine.quietSession();
        s.run("import java.util.GregorianCalendar;\n"
            + "class P { String name; }\n"
            + "rule dated { effectiveStartDate = new GregorianCalendar(2020, 0, 1);"
            + " effectiveEndDate = new GregorianCalendar(2021, 0, 1); if (fact P p) { println(\"dated \" + p.name); } }\n");
        // Months count from 0 here, so 5 is June; 2019 is before the start date.
        assertEquals("", s.run("setEffectiveDate(new GregorianCalendar(2019, 5, 1)); assert(new P(name: \"a\")); run();"));
        assertEquals("dated b\n", s.run("setEffectiveDate(new GregorianCalendar(2020, 5, 1)); assert(new P(name: \"b\")); run();"));
        // A date equal to the end date does not fire the rule.
        assertEquals("", s.run("setEffectiveDate(new GregorianCalendar(2021, 0, 1)); assert(new P(name: \"c\")); run();"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void logicalSupport(Engines engine) throws Exception {
        // logical = false is not logical; an or anywhere in a logical condition; a fact asserted
        // plainly before or after a logical rule asserts it, or only modified by one, stays
        Engines.Session s = engine.frozenSession("class A { int x; } class B { } class D { } class E { }\n"
            + "class C { String n; }\n"
            + "C c1 = new C(n: \"c1\"); C c2 = new C(n: \"c2\"); C g = new C(n: \"g\");\n"
            + "A a = new A(x: 1); B b = new B(); E e = new E();\n"
            + "rule no { logical = false; if (fact A a) { assert(new C(n: \"no\")); } }\n"
            + "rule ab { logical = true; if (fact A a && (fact B b || fact D d)) { assert(new C(n: \"ab\")); } }\n"
            + "rule be { logical = true; if ((fact B b || fact D d) && !(fact E e)) { assert(new C(n: \"be\")); } }\n"
            + "rule ba { logical = true; if ((fact B b || fact D d) && fact A a && a.x > 0) {"
            + " assert(new C(n: \"ba\" + a.x)); } }\n"
            + "rule sup { logical = true; if (fact A a) { assert(c1); assert(c2); modify(g, n: \"g\" + a.x); } }\n"
            + "function cs() { java.util.List l = getFactsByType(\"main.C\"); java.util.TreeSet t = new java.util.TreeSet();"
            + " for (int i = 0; i < l.size(); i++) { t.add(((C) l.get(i)).n); } println(t); }\n"
            + "function first() { assert(c1); assert(g); assert(a); assert(b); assert(e); run(); assert(c2); cs(); }\n"
            + "function rest() { retract(e); run(); cs(); retract(a); run(); cs(); retract(b); run(); cs(); }");
        s.rs.callFunction("first");
        // no stays since logical = false; be is blocked by e; sup asserts c2 and modifies g to g1;
        // c1 and c2 are also asserted plainly.
        assertEquals("[ab, ba1, c1, c2, g1, no]\n", s.output());
        s.rs.callFunction("rest");
        // Without e, be fires; without a, ab and ba1 go while c1, c2 and g1 stay; without b, be
        // goes.
        assertEquals(Engines.lines("[ab, ba1, be, c1, c2, g1, no]", "[be, c1, c2, g1, no]", "[c1, c2, g1, no]"), s.output());
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void noLoopOnlyStopsNewActivations(Engines engine) throws Exception {
        // the rule's own retract, modify or assert takes away the activation whose match goes
        String[] actions = {"retract(a3);", "modify(a3, x: -3);", "modify(a3, x: 5);", "assert(new B());"};
        for (String action : actions) {
            Engines.Session s = engine.frozenSession("class A { int x; } class B { } A a3 = new A(x: 3);\n"
                + "rule r { loop = false; if (fact A a && a.x > 0 && !(fact B b)) { println(\"r \" + a.x); " + action + " } }\n"
                + "function go() { assert(new A(x: 1)); assert(a3); assert(new A(x: 2)); run(); }");
            s.rs.callFunction("go");
            // The rule fires on the newest fact first, x = 2, and its action removes the
            // activation for a3; asserting a B ends the match of x = 1 too.
            assertEquals(action.startsWith("assert") ? "r 2\n" : "r 2\nr 1\n", s.output(), action);
        }
        // nor by the other alternatives of an or in its condition
        Engines.Session s = engine.frozenSession("class A { int x; } class B { int y; }\n"
            + "rule r { loop = false; if (fact A a || fact B b) { println(\"r\"); assert(new B(y: 1)); } }\n"
            + "rule s { loop = false; if (fact A a && (fact B b && b.y == a.x || a.x > 0)) { println(\"s \" + a.x);"
            + " modify(a, x: a.x + 1); } }\n"
            + "function go() { assert(new A(x: 1)); run(); }");
        s.rs.callFunction("go");
        // r's own B would match its other alternative, and s matches through both alternatives;
        // with loop = false each fires once.
        assertEquals("r\ns 1\n", s.output());
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void rulesetStack(Engines engine) throws Exception {
        Engines.Session s = engine.quietSession();
        s.run("class P { String name; }\n"
            + "ruleset r1 { rule a { if (fact P p) { println(\"r1 \" + p.name); } } }\n"
            + "ruleset r2 { rule b { if (fact P p) { println(\"r2 \" + p.name + \" \" + getRulesetStack().length); } } }\n"
            + "ruleset r3 { rule c { if (fact P p) { println(\"r3 \" + p.name); } } }\n"
            + "setRulesetStack(new String[] {\"r3\", \"r2\"});\n");
        // only the rules of the ruleset on top fire, r1 not being on the stack; each ruleset is
        // popped when its rules are done
        assertEquals("r3 x\nr2 x 2\n", s.run("assert(new P(name: \"x\")); run();"));
        // run("r1") puts r1 on the stack, and it is empty again when the run ends.
        assertEquals("r1 x\n0\n", s.run("run(\"r1\"); println(getRulesetStack().length);"));

        // a return in the actions pops the rule's ruleset, also from a block (byte code: frozen)
        s = engine.frozenSession("class P { int a; }\n"
            + "ruleset r1 { rule a { priority = 2; if (fact P p) { println(\"a\"); if (p.a > 0) { return; } println(\"no\"); } }\n"
            + "  rule b { priority = 1; if (fact P p) { println(\"b\"); } } }\n"
            + "rule m { if (fact P p) { println(\"main\"); } }\n"
            + "function go() { assert(new P(a: 1)); pushRuleset(\"r1\"); run(); }");
        s.rs.callFunction("go");
        // The return in a pops r1 before b fires, and "no" is never reached; m in main fires
        // after.
        assertEquals("a\nmain\n", s.output());
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void rulesetStackFromActions(Engines engine) throws Exception {
        // a ruleset on the stack once runs again when pushed again; clearing the stack in an
        // action ends the run
        Engines.Session s = engine.frozenSession("class A { int x; }\n"
            + "ruleset R1 { rule r { if (fact A a) { println(\"R1 \" + a.x); } } }\n"
            + "ruleset R2 { rule a { priority = 2; if (fact A a) { println(\"R2a \" + a.x); clearRulesetStack(); } }\n"
            + "  rule b { priority = 1; if (fact A a) { println(\"R2b \" + a.x); } } }\n"
            + "function go(int x, String rs) { if (x > 0) { assert(new A(x: x)); } pushRuleset(rs); run();"
            + " println(getRulesetStack().length); }\n");
        // With this on, a ruleset pushed while already on the stack is not added a second time.
        s.rs.callFunctionWithArgument("setRulesetsOnStackOnce", true);
        for (int x = 1; x <= 2; x++) {
            s.rs.callFunctionWithArguments("go", new Object[] {x, "R1"});
        }
        s.rs.callFunctionWithArguments("go", new Object[] {0, "R2"});
        // The second R1 run prints only A 2, since A 1 already fired; R2a's clear ends the run, so
        // R2b never fires.
        assertEquals(Engines.lines("R1 1", "0", "R1 2", "0", "R2a 2", "0"), s.output());
    }
}
