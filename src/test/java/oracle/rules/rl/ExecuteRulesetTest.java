/*
 * Runs each scenario once per constant of Engines, feeding RL text through a session and comparing
 * what it prints with an expected string. Most tests go through Engines.Session, whose run(text)
 * returns the text's printed output, whose output() returns what a frozen session printed, and
 * whose rs field is the RuleSession underneath. Each test builds its own sessions, so a session
 * that a failing text invalidated is never reused by another case. The shared JUnit temporary
 * directory only holds the library file that definitions includes.
 */
package oracle.rules.rl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import oracle.rules.rl.exceptions.MemberException;
import oracle.rules.rl.exceptions.RLException;

/** executeRuleset runs what RL text defines and does; a syntax or type error invalidates the session. */
class ExecuteRulesetTest {

    /** A Java bean for the fact class with a hidden property. */
    public static class Person {
        /**
         * Read from RL as p.name inside rule adult, through the bean getter.
         */
        private String name;
        private int age;

        /**
         * Needed by the RL expression new ...$Person(), which the hidden-property check uses.
         */
        public Person() {
        }

        /**
         * Called positionally from RL as new ...$Person("ann", 30).
         */
        public Person(String name, int age) {
            this.name = name;
            this.age = age;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getAge() {
            return age;
        }

        public void setAge(int age) {
            this.age = age;
        }

        /**
         * The getter exists, but the RL text declares hide property secret, so reading .secret
         * from RL throws MemberException instead of returning this value.
         */
        public String getSecret() {
            return "hidden";
        }
    }

    /**
     * Holds lib.rl, which definitions includes by its file URI.
     */
    @TempDir
    Path dir;

    @ParameterizedTest
    @EnumSource(Engines.class)
    void runsARulesetAndItsActions(Engines engine) throws Exception {
        Engines.Session s = engine.quietSession();
        // The text defines ruleset shop and asserts one Order, but rule check does not fire yet;
        // it fires only after pushRuleset("shop") puts that ruleset on the stack and run() runs.
        // With total 150.0 above BIG 100.0, label returns "a big".
        s.rs.executeRuleset(new StringReader("ruleset shop {\n"
            + "  public class Order { public String id; public double total; }\n"
            + "  final double BIG = 100.0;\n"
            + "  int seen = 0;\n"
            + "  function label(Order o) returns String { return o.id + (o.total > BIG ? \" big\" : \" small\"); }\n"
            + "  rule check { if (fact Order o) { seen++; println(label(o)); } }\n"
            + "}\n"
            + "assert(new shop.Order(id: \"a\", total: 150.0));\n"));
        // seen is 1 because the single Order fact fires check once.
        assertEquals("a big\nseen 1\n", s.run("pushRuleset(\"shop\"); run(); println(\"seen \" + shop.seen);"));
        // Successful texts leave the session valid, unlike the failing texts in
        // errorsPointAtTheFault.
        assertTrue(s.rs.isValid());
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void definitions(Engines engine) throws Exception {
        Path lib = dir.resolve("lib.rl");
        // Written before the session exists so that the include in the next text can load it.
        Files.write(lib, "ruleset lib { function twice(int x) returns int { return 2 * x; } }\n".getBytes("UTF-8"));
        Engines.Session s = engine.quietSession();
        // This text only defines things and prints nothing; NAME is computed once at definition
        // from counter 1, giving "n1".
        s.run("function fac(int n) returns long { if (n <= 1) return 1; return n * fac(n - 1); }\n"
            // isEven calls isOdd, which is defined after it
            + "function isEven(int n) returns boolean { if (n == 0) return true; return isOdd(n - 1); }\n"
            + "function isOdd(int n) returns boolean { if (n == 0) return false; return isEven(n - 1); }\n"
            + "function kind(int x) returns String { return \"int\"; }\n"
            + "function kind(String x) returns String { return \"String\"; }\n"
            + "function kind(Object x) returns String { return \"Object\"; }\n"
            + "int counter = 1;\n"
            + "final String NAME = \"n\" + counter;\n"
            + "class Base { int id = 7; String label = \"base\"; }\n"
            + "class Derived extends Base { double w = 2.5; java.util.List items = new java.util.ArrayList(); }\n"
            + "fact class oracle.rules.rl.ExecuteRulesetTest$Person { hide property secret; }\n"
            + "import java.util.*;\n"
            + "import java.text.SimpleDateFormat;\n"
            + "include \"" + lib.toUri() + "\";\n");
        // fac(5) is 120; isEven(10) recurses down to isEven(0), true, and isEven(7) ends at
        // isOdd(0), false. kind picks the most specific overload per argument. counter becomes 1 +
        // 11 = 12 while NAME stays "n1". Derived(id: 3) overrides the inherited default 7 that new
        // Derived() keeps, and items starts empty. Person ann, 30, passes age > 18. The list holds
        // 2 items, and the included lib.twice(21) gives 42.
        assertEquals("120 true false\n"
            + "int String Object\n"
            + "12 n1\n"
            + "3 base 2.5 0 true 7\n"
            + "ann 30 adult\n"
            + "2 yyyy 42\n",
            s.run("println(fac(5) + \" \" + isEven(10) + \" \" + main.isEven(7));\n"
                + "println(kind(1) + \" \" + kind(\"s\") + \" \" + kind(new Object()));\n"
                + "counter += 11;\n"
                + "println(counter + \" \" + NAME);\n"
                + "Derived d = new Derived(id: 3);\n"
                + "Base b = d;\n"
                + "println(d.id + \" \" + d.label + \" \" + d.w + \" \" + d.items.size() + \" \" + (b instanceof Derived)"
                + " + \" \" + new Derived().id);\n"
                + "rule adult { if fact oracle.rules.rl.ExecuteRulesetTest$Person p && p.age > 18 then {"
                + " println(p.name + \" \" + p.age + \" adult\"); } }\n"
                + "assert(new oracle.rules.rl.ExecuteRulesetTest$Person(\"ann\", 30)); run();\n"
                + "List l = new ArrayList(); l.add(\"x\"); l.add(\"y\");\n"
                + "println(l.size() + \" \" + new SimpleDateFormat(\"yyyy\").toPattern() + \" \" + lib.twice(21));\n"));
        // the hidden property is not a member of the fact class
        assertThrows(MemberException.class,
            () -> s.run("println(new oracle.rules.rl.ExecuteRulesetTest$Person().secret);"));
    }

    /** Loops, exits and exceptions, as functions; the rule runs them with the fact-dependent statements. */
    private static final String ACTIONS =
        "function loops() returns String {\n"
        + "  String s = \"\";\n"
        + "  for (int i = 0; i < 6; i++) {\n"
        + "    if (i == 1) continue;\n"
        + "    try { if (i == 3) continue; if (i == 5) break; s += i; } catch (Exception e) { s += \"c\"; }"
        + " finally { s += \"f\"; }\n"
        + "  }\n"
        + "  int j = 10;\n"
        + "  Object lock = new Object();\n"
        + "  while (true) { synchronized (lock) { j--; if (j % 2 == 1) continue; if (j < 4) break; s += \" w\" + j; } }\n"
        + "  return s;\n"
        + "}\n"
        + "function find(int[] xs, int x) returns int {\n"
        + "  try { for (int i = 0; i < xs.length; i++) { if (xs[i] == x) return i; } } finally { println(\"searched\"); }\n"
        + "  return -1;\n"
        + "}\n"
        + "function fails(String s) returns String {\n"
        + "  try { if (s == null) throw new IllegalStateException(\"no text\"); return s.toUpperCase(); }\n"
        // a try inside the catch leaves the outer catch parameter alone
        + "  catch (Exception e) { try { throw new IllegalStateException(\"inner\"); } catch (Exception e2) { }\n"
        + "    return \"caught \" + e.getCause().getMessage(); }\n"
        + "}\n"
        + "function fib(int n) returns int { if (n < 2) return n; return fib(n - 1) + fib(n - 2); }\n"
        + "function firstOver(int limit) returns int { int x = 1; while (true) { x *= 2; if (x > limit) return x; } }\n"
        // the argument and the result are widened to the declared types
        + "function asDouble(double x) returns double { return x; }\n"
        + "function code(char c) returns long { return c; }\n"
        + "class Counter { int n; }\n"
        + "rule count { if (fact Counter c) {\n"
        + "  println(loops() + \" \" + find(new int[] {4, 5, 6}, 6) + \" \" + find(new int[0], 1));\n"
        + "  println(fails(null) + \", \" + fails(\"ok\") + \" \" + fib(10));\n"
        + "  synchronized (c) { c.n++; c.n += 10; --c.n; }\n"
        + "  int k = c.n; k *= 3; k /= 2; k %= 7;\n"
        + "  if (k > 5) println(\"big \" + k); else if (k > 2) println(\"mid \" + k); else println(\"small \" + k);\n"
        + "  Object o = \"text\";\n"
        + "  String[] words = new String[] {\"a\", \"b\"}; int[] nums = new int[2]; nums[1] = words.length;\n"
        + "  println(((String) o).length() + \" \" + (o instanceof String) + \" \" + (o instanceof Integer)"
        + " + \" \" + (int) 3.9 + \" \" + (double) 7 / 2 + \" \" + 'c' + 1 + \" \" + nums[0] + nums[1]"
        + " + \" \" + new StringBuilder(\"x\").append(Math.max(3, 8)) + \" \" + Integer.parseInt(\"42\"));\n"
        + "  char ch = 'a'; int seven = 7;\n"
        + "  println((int) ch + \" \" + (double) seven + \" \" + asDouble(ch) + \" \" + code(ch) + \" \" + firstOver(20));\n"
        // outside a loop, break ends the rule's actions
        + "  if (c.n > 0) break;\n"
        + "  println(\"not reached\");\n"
        + "} }\n"
        + "assert(new Counter(n: 1));\n";

    /**
     * loops: i 0 adds "0f"; i 1 skips the try, so no "f"; i 2 adds "2f"; the continue at i 3 and
     * the break at i 5 still run finally, each adding "f", giving "0f2ff4ff". The while loop
     * counts j down from 10, skips odd values and appends " w8 w6 w4" before 2 breaks. Both find
     * calls run before the println, so both "searched" lines come first; 6 is at index 2, and the
     * empty array gives -1.
     */
    private static final String ACTIONS_OUTPUT = "searched\nsearched\n"
        + "0f2ff4ff w8 w6 w4 2 -1\n"
        + "caught no text, OK 55\n"
        + "small 2\n"
        + "4 true false 3 3.5 c1 02 x8 42\n"
        + "97 7.0 97.0 97 32\n";

    /** The functions and rule actions, compiled when the session freezes (byte code on NRE). */
    @ParameterizedTest
    @EnumSource(Engines.class)
    void actionsInAFrozenSession(Engines engine) throws Exception {
        // The assert in ACTIONS runs when the session is built, but rule count fires only in run,
        // so the writer set afterwards still receives every line.
        RuleSession rs = new RuleSession(Arrays.asList(ACTIONS), engine.quietConfig());
        StringWriter out = new StringWriter();
        rs.setOutputWriter(new PrintWriter(out, true));
        rs.callFunction("run");
        // Counter n goes 1 → 2 → 12 → 11, and k goes 33 → 16 → 2, so "small 2" prints. " " + 'c' +
        // 1 concatenates "c1", and nums prints "0" then "2". firstOver(20) doubles through 2, 4,
        // 8, 16 to 32. Since n is 11, the final break skips "not reached".
        assertEquals(ACTIONS_OUTPUT, out.toString());
    }

    /** Every statement of a then-branch runs, whatever its value. */
    @ParameterizedTest
    @EnumSource(Engines.class)
    void thenBranchRunsEveryStatement(Engines engine) throws Exception {
        // Every statement of both if (true) blocks must run, including the println after the
        // assignment and the one after the empty synchronized block.
        Engines.Session s = engine.frozenSession("function t() {\n"
            + "  String s = \"a\";\n"
            + "  if (true) { s = \"else\"; println(\"after \" + s); } println(\"end \" + s);\n"
            + "  if (true) { synchronized (s) { } println(\"x\"); }\n"
            + "}");
        s.rs.callFunction("t");
        assertEquals(Engines.lines("after else", "end else", "x"), s.output());
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void callsPickTheOverloadJavaPicks(Engines engine) throws Exception {
        // an integer literal is an int whatever its value; overloads may follow their caller
        Engines.Session s = engine.frozenSession(
            "function f(char c) returns String { return \"char\"; } function f(int i) returns String { return \"int\"; }\n"
            + "function g(short s) returns String { return \"short\"; } function g(long l) returns String { return \"long\"; }\n"
            + "function h(byte b) returns String { return \"byte\"; } function h(int i) returns String { return \"int\"; }\n"
            + "function t() {\n"
            + "  println(65); println(1 + 2); println(100 * 100); println(2 ** 10); println(7 / 2 / 2);\n"
            + "  println(f(65) + g(65) + h(5) + k(1) + k(\"s\") + k(2L));\n"
            + "  char c = 65; println(c); println('A'); println(-42);\n"
            + "}\n"
            + "function k(long x) returns String { return \"L\"; } function k(String x) returns String { return \"S\"; }\n"
            + "function k(int x) returns String { return \"I\"; }");
        // t prints through the frozen session's writer, which output() returns.
        s.rs.callFunction("t");
        // 7 / 2 / 2 is integer division, 3 then 1. f(65) takes int over char. g(65) widens int to
        // long, never narrowing to short. h(5) takes int over byte. k is defined after t, yet k(1)
        // still picks int over long. char c = 65 prints "A".
        assertEquals(Engines.lines("65", "3", "10000", "1024", "1", "intlongintISL", "A", "A", "-42"), s.output());
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void conditionalBranchesTakeTheResultType(Engines engine) throws Exception {
        // b ? 1 : 2.5 has type double, so e prints 1.0.
        Engines.Session s = engine.frozenSession("boolean b = true;\ndouble e = b ? 1 : 2.5;\n"
            + "function t() { int i = 3; double d = true ? i : 2.5; println(d); println(e); println(b ? 'a' : 2.5); }");
        // true ? i : 2.5 widens i to 3.0, and b ? 'a' : 2.5 widens 'a' to 97.0.
        s.rs.callFunction("t");
        assertEquals(Engines.lines("3.0", "1.0", "97.0"), s.output());
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void laterSingleClassImportWins(Engines engine) throws Exception {
        // Two texts: a was defined under the wildcard import and keeps java.util.Date, while b,
        // defined after the single-class import, gets java.sql.Date.
        Engines.Session s = engine.frozenSession(
            "import java.util.*; function a() returns String { return new Date(0).getClass().getName(); }",
            "import java.sql.Date; function b() returns String { return a() + \" \" + new Date(0).getClass().getName(); }");
        assertEquals("java.util.Date java.sql.Date", s.rs.callFunction("b"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void itemsThatCallALaterFunctionAreAnalyzedAgain(Engines engine) throws Exception {
        // a loop and a mutex rulegroup, each analyzed again once the function is defined
        Engines.Session s = engine.quietSession();
        // The loop calls h before the same text defines h, and still prints once per i, 0 then 1.
        assertEquals("h 0\nh 1\n", s.run("for (int i = 0; i < 2; i++) { h(i); }\n"
            + "function h(int i) { println(\"h \" + i); }\n"));
        // Both rules match P(a: 2), and k is defined after rule r; the expected output shows that
        // only r fires in the mutex group.
        assertEquals("r 2\n", s.run("class P { int a; }\n"
            + "mutex rulegroup g {\n"
            + "  rule r { if (fact P p && k(p.a)) { println(\"r \" + p.a); } }\n"
            + "  rule q { if (fact P p) { println(\"q\"); } }\n"
            + "}\n"
            + "function k(int i) returns boolean { return true; }\n"
            + "assert(new P(a: 2)); run();"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void aFailedTextChangesNothingTheNextOneUses(Engines engine) throws Exception {
        // a class not found before its package is imported; a global redefined in a named context
        Engines.Session s = engine.quietSession();
        // Vector cannot be resolved before java.util is imported.
        assertThrows(RLException.class, () -> s.run("Vector v = null;"));
        // An import in a later text makes the class resolvable.
        assertEquals("0\n", s.run("import java.util.*; println(new Vector().size());"));
        // Definitions from here on go into context r.
        s.rs.setRulesetName("r");
        s.run("int x = 1;");
        // The text redefines x as a double, then fails on the unknown type.
        assertThrows(RLException.class, () -> s.run("double x = 2.5; Unknown u = null;"));
        // x is still the int 1, so x / 2 is integer division, giving 0; a double x of 2.5 would
        // print 1.25.
        assertEquals("0\n", s.run("println(x / 2);"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void loopExitOutsideALoop(Engines engine) {
        // Each exit keyword sits in a function body with no loop; the lambda covers both building
        // the session and calling f, so the error may come from either.
        for (String exit : new String[] {"break", "continue"}) {
            assertThrows(RLException.class,
                () -> engine.frozenSession("function f() { " + exit + "; }").rs.callFunction("f"), exit);
        }
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void errorsPointAtTheFault(Engines engine) throws Exception {
        String[][] cases = {
            // text, message id, line, column
            {"int x = 1;\nint y = ;", "RUL-00040", "2", "9"},
            {"function f(int a) returns int {\n  return a + b;\n}", "RUL-00020", "2", "14"},
            {"int n = 0;\nn = \"text\";", "RUL-00010", "2", "5"},
            {"rule r {\n }", "RUL-00041", "2", "2"},
            {"double price = 2.0;\nprintln(discount(price));", "RUL-00020", "2", "9"},
            // a text that ends in a quote; a function without return after a rule with one
            {"int x = 1;\nchar c = '", "RUL-00040", "2", "10"},
            {"rule r { if (true) { return; } }\nfunction g() returns int { println(1); }", "RUL-00086", "2", "1"},
        };
        for (String[] c : cases) {
            // A fresh session per case, because each failing text invalidates its session.
            Engines.Session s = engine.quietSession();
            // A valid text first shows the session was valid before the fault.
            s.run("println(1);");
            assertTrue(s.rs.isValid());
            RLException e = assertThrows(RLException.class, () -> s.run(c[0]), c[0]);
            assertEquals(c[1], e.getMsgID(), c[0]);
            // getArgs holds the line at index 1 and the column at index 2, both as Integer.
            assertEquals(Integer.valueOf(c[2]), e.getArgs()[1], c[0]);
            assertEquals(Integer.valueOf(c[3]), e.getArgs()[2], c[0]);
            assertFalse(s.rs.isValid(), c[0]);
            // Reference equality selects the first case only, whose full message text is also
            // checked.
            if (c == cases[0]) {
                assertEquals("Encountered \";\" when expecting <expression>. at line 2 column 9 in main", e.getMessage());
            }
        }
    }
}
