/*
 * Checks built-in functions, operators, Java reflection and the date helpers as rule-language text
 * sees them, once for each value of Engines. Most tests go through run, which wraps a body in a
 * function t(), loads it with the declarations into a new frozen session and returns what t()
 * printed, so no state passes between calls. Expected output is compared line by line, or after
 * Engines.sorted where only the set of lines matters. Failing cases are checked with assertThrows
 * on RLException or TypeCheckException, sometimes also checking the wrapped Java cause.
 */
package oracle.rules.rl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;

import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.exceptions.TypeCheckException;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

/**
 * The built-in function packages (engine/shrt/Intrinsics) and the date helpers of extensions/,
 * called from rule-language text. The text runs in a frozen session, so that NRE with byte code
 * runs generated code: the body is a function t() that the test calls.
 */
class BuiltinFunctionsTest {

    /** A Java class with a public field, a bean property, a static method and a constructor. */
    public static class Bean {
        /**
         * Read and written from rule text as a plain public field; it starts at 1, and reflection
         * expects 1 before setting it to 3.
         */
        public int count = 1;
        /**
         * Private, so rule text that reads or writes b.name has to go through getName and setName;
         * reflection expects x, then y after the assignment.
         */
        private String name = "none";

        public Bean() {
        }

        /**
         * Rejecting an empty name lets reflection check that the IllegalArgumentException arrives
         * as the cause of an RLException.
         */
        public Bean(String name) {
            if (name.isEmpty())
                throw new IllegalArgumentException("empty name");
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        /**
         * Static, and called from rule text as twice(21), where 42 is expected.
         */
        public static long twice(long x) {
            return 2 * x;
        }
    }

    /**
     * The binary name, with a dollar sign for the nested class, as rule text must spell it;
     * reflection splices it into its bodies.
     */
    private static final String BEAN = "oracle.rules.rl.BuiltinFunctionsTest$Bean";

    /** Runs body as function t() after the declarations, in a frozen session; returns the output. */
    static String run(Engines engine, String declarations, String body) throws RLException {
        // Declarations and body form one ruleset; the constructor taking a ruleset list freezes
        // the session, and quietConfig keeps logging lines out of the captured output.
        RuleSession rs = new RuleSession(Collections.singletonList(
            declarations + "\nfunction t() {\n" + body + "\n}\n"), engine.quietConfig());
        StringWriter out = new StringWriter();
        // Autoflush is on, so everything t() printed is in the buffer once callFunction returns.
        rs.setOutputWriter(new PrintWriter(out, true));
        // An RLException from t() propagates to the caller, which the assertThrows checks rely on.
        rs.callFunction("t");
        return out.toString();
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void builtinsRunFromRuleText(Engines engine) throws Exception {
        // 3 * 4 % 5 is 2 and 2 ** 3 is 8, giving 10; ab sorts before b and both lengths are 2, so
        // the second line is true; months count from 0, so January 1 to February 1 2020 is 31
        // days.
        String out = run(engine, "import java.util.*;",
            "int[] a = new int[] {3, 4}; println(a[0] * a[1] % 5 + 2 ** 3);\n"
            + "String s = \"ab\"; println(s < \"b\" && s.length() == a.length);\n"
            + "setCurrentDate(new GregorianCalendar(2020, 0, 1)); println(getCurrentDate().get(Calendar.YEAR));\n"
            + "println(oracle.rules.rl.extensions.Duration.daysBetween(getCurrentDate(), new GregorianCalendar(2020, 1, 1)));");
        assertEquals(Engines.lines("10", "true", "2020", "31"), out);
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void arithmetic(Engines engine) throws Exception {
        // Integer division truncates toward zero: -7 / 2 is -3, -7 % 2 is -1, 10 / 4 is 2. two **
        // 31 is 2147483648 exactly, but the expected output caps it at 2147483647 instead of
        // wrapping.
        String out = run(engine, "",
            "int i = -7; long l = 10; double d = 7.5; float f = 1.5f;\n"
            + "println(i / 2); println(i % 2); println(l / 4); println(-i); println(i * 3 + 1);\n"
            + "println(d / 2); println(f * 2); println(d - f); println(-d);\n"
            + "int two = 2; println(two ** 31); println(d ** 2); println(l ** 2);\n"
            // byte, short and char results keep their type: they wrap around as in the operators
            + "byte b = 127; byte one = 1; println(b + one); byte m = -128; println(-m);\n"
            + "short s = -32768; println(s - one); println(b * one * 2);\n"
            + "double z = 0; println(d / z);");
        // Byte results wrap: 127 + 1 is -128, -(-128) stays -128, and 127 * 1 * 2 is 254, which
        // wraps to -2; the short -32768 - 1 wraps to 32767. A double divided by zero gives
        // Infinity, not an error.
        assertEquals(Engines.lines("-3", "-1", "2", "7", "-20", "3.75", "3.0", "6.0", "-7.5",
            "2147483647", "56.25", "100", "-128", "-128", "32767", "-2",
            "Infinity"), out);
        // integral division or remainder by zero is an error, which RL code can catch
        for (String op : new String[] { "/", "%" }) {
            // A fresh session for each operator; int division and int remainder by zero must both
            // fail.
            assertThrows(RLException.class,
                () -> run(engine, "", "int a = 7; int z = 0; println(a " + op + " z);"));
        }
        // The same holds for long operands.
        assertThrows(RLException.class, () -> run(engine, "", "long a = 7; long z = 0; println(a / z);"));
        // the remainder takes integer operands only: a double operand is a type error
        assertThrows(TypeCheckException.class, () -> run(engine, "", "double d = 7.5; println(d % 2);"));
        // The division error reaches the RL catch block, so t() completes and prints only caught.
        assertEquals("caught\n", run(engine, "",
            "try { int z = 0; println(1 / z); } catch (Exception e) { println(\"caught\"); }"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void mixedNumberTypesCompareAsInJava(Engines engine) throws Exception {
        // With k = 5 and d = 5.7 the six comparisons give false true false true false false. f is
        // 16777216 and i and m are 16777217, which converts to the same float, so f == i holds and
        // f != m does not, as in Java. A(5, 5.7) fires lt; A(2, 2.0) fires any, since 2 is in both
        // disjunctions.
        String out = run(engine, "class A { long l; double d; }\n"
            + "rule lt { if (fact A a && a.l < a.d) { println(\"lt \" + a.l); } }\n"
            + "rule any { if (fact A a && (a.l == 1 || a.l == 2 || a.l == 3) && (a.d == 1 || a.d == 2)) { println(\"any \" + a.l); } }",
            "long k = 5; double d = 5.7; float f = 16777216f; int i = 16777217; long m = 16777217; long x = 2; double y = 2.0;\n"
            + "println(\"\" + (k == d) + \" \" + (k < d) + \" \" + (k >= d) + \" \" + (k != d) + \" \" + (k > d) + \" \" + (d <= k));\n"
            + "println(\"\" + (f == i) + \" \" + (f < i) + \" \" + (i > f) + \" \" + (f != m) + \" \" + (f <= i) + \" \" + (m >= f));\n"
            + "println(\"\" + (x == 1 || x == 2 || x == 3) + \" \" + (y == 1 || y == 2 || y == 3) + \" \" + (x == 1 || x == 2));\n"
            + "assert(new A(l: 5, d: 5.7)); assert(new A(l: 2, d: 2.0)); run();");
        // Sorting checks only the set of lines, not the order in which the rules fired.
        assertEquals(Engines.lines("any 2", "false true false true false false", "lt 5",
            "true false false false true true", "true true true"), Engines.sorted(out));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void longsConvertAsInJava(Engines engine) throws Exception {
        // 3000000000 exceeds Integer.MAX_VALUE, so as int it is 3000000000 - 4294967296 =
        // -1294967296; its low 16 bits are 24064, which short and char both keep, and its low 8
        // bits are 0.
        String out = run(engine, "",
            "println((int) 3000000000L + \" \" + (short) 3000000000L + \" \" + (byte) 3000000000L + \" \" + (int) (char) 3000000000L);\n"
            + "long h = 1152921573326323713L; println((float) h + \" \" + (float) 1152921573326323713L);\n"
            // a long passed to a double parameter of a Java method
            + "long l = 4; println(Math.sqrt(l) + \" \" + Math.max(l, 2.5));");
        // The long variable and the same long literal must round to the same float; the long 4
        // reaches Math.sqrt as 2.0 and selects the double overload of Math.max, giving 4.0.
        assertEquals(Engines.lines("-1294967296 24064 0 24064", "1.15292164E18 1.15292164E18", "2.0 4.0"), out);
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void objectComparisons(Engines engine) throws Exception {
        // s and t are distinct strings with equal contents, so == is true; two P objects with a =
        // 1 differ under ==, while o and p are the same object.
        String out = run(engine, "class P { int a; }",
            // == on objects compares by equals, on RL objects by identity
            "String s = \"abc\"; String t = \"ab\" + \"c\"; println(s == t); println(s != t);\n"
            + "println(new Integer(5) == new Integer(5)); P p = new P(a: 1); P q = new P(a: 1); Object o = p;\n"
            + "println(p == q); println(o == p); String n = null; println(n == null); println(s == n);\n"
            // Comparable ordering
            + "println(s < \"abd\"); println(s >= \"abd\"); println(s <= \"abc\"); println(s > \"abd\");");
        // abc is below abd and at most abc, so the four ordering tests give true false true false.
        assertEquals(Engines.lines("true", "false", "true", "false", "true", "true", "false",
            "true", "false", "true", "false"), out);
        // ordering a null is an error
        assertThrows(RLException.class, () -> run(engine, "", "String s = null; println(s < \"a\");"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void reflection(Engines engine) throws Exception {
        // The list holds two elements, so get(1) is b and size is 2; parseInt of 41 plus 1 is 42.
        String out = run(engine, "import java.util.*;",
            "ArrayList l = new ArrayList(); l.add(\"a\"); l.add(\"b\"); println(l.get(1)); println(l.size());\n"
            + "println(Integer.parseInt(\"41\") + 1); println(Integer.MAX_VALUE); println(" + BEAN + ".twice(21));\n"
            // fields, properties and constructors, with the property-value form of new
            + BEAN + " b = new " + BEAN + "(\"x\"); println(b.count); b.count = 3; println(b.count);\n"
            + "println(b.name); b.name = \"y\"; println(b.getName()); println(new " + BEAN + "(name: \"z\").name);\n"
            // instanceof and casts, arrays included
            + "Object o = \"s\"; println(o instanceof String); println(o instanceof Integer); String s = (String) o; println(s);\n"
            + "Object ia = new int[1]; println(ia instanceof int[]); println(ia instanceof long[]);\n"
            + "Object sa = new String[1]; println(sa instanceof String[]); String[] back = (String[]) sa; println(back.length);");
        // The one-argument constructor sets name to x, count goes from 1 to 3, and the
        // property-value form of new sets name to z.
        assertEquals(Engines.lines("b", "2", "42", "2147483647", "42", "1", "3", "x", "y", "z",
            "true", "false", "s", "true", "false", "true", "1"), out);
        // an exception of a Java method or constructor reaches the caller with its cause
        RLException e = assertThrows(RLException.class,
            () -> run(engine, "", "println(Integer.parseInt(\"x\"));"));
        // The Java exception must be kept as the cause.
        assertTrue(e.getCause() instanceof NumberFormatException, String.valueOf(e.getCause()));
        e = assertThrows(RLException.class, () -> run(engine, "", "Object o = new " + BEAN + "(\"\");"));
        // Bean rejects the empty name, and that IllegalArgumentException must be the cause.
        assertTrue(e.getCause() instanceof IllegalArgumentException, String.valueOf(e.getCause()));
        // a member of null and a failing cast are errors
        assertThrows(RLException.class, () -> run(engine, "", "String s = null; println(s.length());"));
        // Reading a field through a null reference fails, like calling a method on null.
        assertThrows(RLException.class, () -> run(engine, "", BEAN + " b = null; println(b.count);"));
        // A cast from String to Integer fails at run time.
        assertThrows(RLException.class, () -> run(engine, "", "Object o = \"s\"; Integer i = (Integer) o;"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void arrays(Engines engine) throws Exception {
        // a[1] + a.length is 5 + 3 = 8, l[1] becomes 1 + 5 = 6, and the unset d[1] is 0, so the
        // sum is 1.5. A char array prints as text, and the unset ps[1] prints null.
        String out = run(engine,
            "class P { int a = 1; }\nfunction pair() returns String[] { return new String[] {\"x\", \"y\"}; }",
            "int[] a = new int[3]; a[1] = 5; println(a[1] + a.length);\n"
            + "long[] l = new long[] {1, 2}; l[1] = l[0] + 5; println(l[1]); double[] d = new double[2]; d[0] = 1.5; println(d[0] + d[1]);\n"
            + "char[] c = new char[] {'h', 'i'}; println(c); println(pair()[1]); println(pair().length);\n"
            + "P[] ps = new P[2]; ps[0] = new P(a: 3); println(ps[0].a); println(ps[1]); println(ps.length);");
        assertEquals(Engines.lines("8", "6", "1.5", "hi", "y", "2", "3", "null", "2"), out);
        // out-of-bounds and null arrays are errors, for get and set
        assertThrows(RLException.class, () -> run(engine, "", "int[] a = new int[3]; println(a[3]);"));
        // A negative index fails on a store as well as on a load.
        assertThrows(RLException.class, () -> run(engine, "", "String[] a = new String[3]; a[-1] = \"x\";"));
        // Reading the length of a null array fails.
        assertThrows(RLException.class, () -> run(engine, "", "int[] a = null; println(a.length);"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void rulesetAndRLFunctions(Engines engine) throws Exception {
        // The stack lists its top first: pushing A then B gives BA, and pop returns B. setStrategy
        // changes stack to queue. After clearRule on B.rb, run of B prints nothing and run of A
        // fires A.ra on x. contains on a null list is false, and object(id(o)) gives back the
        // asserted f.
        String out = run(engine,
            "ruleset A { rule ra { if (fact String s) { println(getFiringRuleName() + \" \" + s); } } }\n"
            + "ruleset B { rule rb { if (fact String s) { println(\"B \" + s); } } }",
            "assert(\"x\"); pushRuleset(\"A\"); pushRuleset(\"B\"); String[] st = getRulesetStack(); println(st[0] + st[1]);\n"
            + "println(popRuleset()); setRulesetStack(new String[] {\"B\", \"A\"}); println(getRulesetStack()[1]);\n"
            + "clearRulesetStack(); println(getRulesetStack().length);\n"
            + "println(getStrategy()); setStrategy(\"breadth\"); println(getStrategy()); clearRule(\"B.rb\"); run(\"B\"); run(\"A\");\n"
            + "java.util.List l = new java.util.ArrayList(); l.add(\"a\"); println(contains(l, \"a\")); println(contains(l, \"b\"));\n"
            + "l.add(null); println(contains(l, null)); java.util.List n = null; println(contains(n, \"a\"));\n"
            + "Object o = \"f\"; assert(o); println(object(id(o)));");
        assertEquals(Engines.lines("BA", "B", "A", "0", "stack", "queue", "A.ra x", "true", "false", "true", "false", "f"), out);
        // Popping an empty stack is an error.
        assertThrows(RLException.class, () -> run(engine, "", "clearRulesetStack(); popRuleset();"));
        // Pushing an undefined ruleset name is an error.
        assertThrows(RLException.class, () -> run(engine, "", "pushRuleset(\"nope\");"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void ruleFiringFunctions(Engines engine) throws Exception {
        // count raises n toward 3 and stop halts at 3; the return after halt() keeps not here from
        // printing.
        String rules = "class C { int n; }\n"
            + "rule count { if (fact C c && c.n < 3) { println(\"n \" + c.n); modify(c, n: c.n + 1); } }\n"
            + "rule stop { if (fact C c && c.n == 3) { println(\"halt\"); halt(); return; println(\"not here\"); } }";
        // step fires at most its limit, run and runUntilHalt go on until halt; each returns the count
        String out = run(engine, rules, "assert(new C(n: 1)); println(step(1)); println(run());\n"
            + "reset(); assert(new C(n: 0)); println(runUntilHalt());");
        // From n = 1, step(1) fires count once and returns 1; run() fires count at n = 2 and stop
        // at n = 3, returning 2. After reset, n = 0 needs three count firings and one stop, so
        // runUntilHalt returns 4.
        assertEquals(Engines.lines("n 1", "1", "n 2", "halt", "2", "n 0", "n 1", "n 2", "halt", "4"), out);
        // with the error flag, reaching the step limit is an error
        assertThrows(RLException.class, () -> run(engine, rules, "assert(new C(n: 0)); step(2, true);"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void booleanArgumentsMayBeVariables(Engines engine) throws Exception {
        // Each setter returns the previous setting, false, and the getter then reports true; both
        // step calls take their flag from a variable instead of a literal.
        String out = run(engine, "class C { int n; }\nrule count { if (fact C c && c.n < 2) { println(\"n \" + c.n); modify(c, n: c.n + 1); } }",
            "boolean v = true; boolean no = false;\n"
            + "println(setErrorInRuleConditionSuppressed(v) + \" \" + isErrorInRuleConditionSuppressed());\n"
            + "println(setRulesetsOnStackOnce(v) + \" \" + isRulesetsOnStackOnce());\n"
            + "assert(new C(n: 0)); println(step(1, no)); println(step(1, \"main\", no));");
        // Each step(1) fires count once, first at n = 0 and then at n = 1.
        assertEquals(Engines.lines("false true", "false true", "n 0", "1", "n 1", "1"), out);
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void conditionsCallOperators(Engines engine) throws Exception {
        // Only the second fact meets calc: 5 * 2 % 7 is 3, x plus 5 is x5 and v[1] is 2; for the
        // first fact, 1 * 2 % 7 is 2. inst needs s >= x, so it also fires only for a = 5, while
        // any fires for both.
        String out = run(engine, "class P { int a; String s; int[] v; }\n"
            // a disjunction of tests on one property becomes one membership test
            + "rule any { if (fact P p && (p.a == 1 || p.a == 5)) { println(\"any \" + p.a); } }\n"
            + "rule calc { if (fact P p && p.a * 2 % 7 == 3 && p.s + p.a == \"x5\" && p.v[1] > 1) { println(\"calc \" + p.a); } }\n"
            + "rule inst { if (fact P p && p.s instanceof String && p.s >= \"x\") { println(\"inst \" + p.a); } }",
            "assert(new P(a: 1, s: \"a\", v: new int[2])); assert(new P(a: 5, s: \"x\", v: new int[] {0, 2})); run();");
        assertEquals(Engines.lines("any 1", "any 5", "calc 5", "inst 5"), Engines.sorted(out));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void currentDate(Engines engine) throws Exception {
        // Declaring CurrentDate a fact class lets rule year match the date that setCurrentDate
        // sets; months count from 0, so 5 is June, and the first getCurrentDate runs before any
        // date is set.
        String out = run(engine, "import oracle.rules.rl.extensions.CurrentDate;\nimport java.util.*;\n"
            + "fact class CurrentDate;\n"
            + "rule year { if (fact CurrentDate cd && cd.date.get(Calendar.YEAR) > 2000) {\n"
            + "  println(\"year \" + cd.date.get(Calendar.YEAR) + \" \" + cd.explicit); } }",
            "println(getCurrentDate() == null);\n"
            + "setCurrentDate(new GregorianCalendar(2020, 5, 1)); run(); setCurrentDate(new GregorianCalendar(2021, 5, 1)); run();\n"
            // each caller gets its own copy of the date; the same date again is no change
            + "Calendar c = getCurrentDate(); c.add(Calendar.YEAR, 5); println(getCurrentDate().get(Calendar.YEAR));\n"
            + "setCurrentDate(new GregorianCalendar(2021, 5, 1)); run();");
        // The repeated 2021 date fires nothing, and the year added to the returned copy leaves the
        // session date at 2021.
        assertEquals(Engines.lines("true", "year 2020 true", "year 2021 true", "2021"), out);
        // the current date only moves forward, and it is never null
        assertThrows(RLException.class, () -> run(engine, "import java.util.*;",
            "setCurrentDate(new GregorianCalendar(2020, 0, 2)); setCurrentDate(new GregorianCalendar(2020, 0, 1));"));
        // null is rejected as a date.
        assertThrows(RLException.class, () -> run(engine, "", "setCurrentDate(null);"));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void durationHelpers(Engines engine) throws Exception {
        // a is midnight 15 June 2020 UTC and b is 12:30 on 1 March 2021, 259 days and 12.5 hours
        // later: 259 * 24 + 12 = 6228 hours, 6228 * 60 + 30 = 373710 minutes, 22422600 seconds, 37
        // whole weeks and 8 whole months. Swapping the arguments negates the result, and compare
        // gives -1.
        String out = run(engine, "import oracle.rules.rl.extensions.Duration;\nimport oracle.rules.rl.extensions.CurrentDate;\n"
            + "import java.util.*;\nimport javax.xml.datatype.DatatypeFactory;\nimport javax.xml.datatype.XMLGregorianCalendar;",
            "Calendar a = new GregorianCalendar(TimeZone.getTimeZone(\"UTC\")); a.clear(); a.set(2020, 5, 15);\n"
            + "Calendar b = (Calendar) a.clone(); b.set(2021, 2, 1, 12, 30);\n"
            + "println(Duration.yearsBetween(a, b) + \" \" + Duration.monthsBetween(a, b) + \" \" + Duration.weeksBetween(a, b)"
            + " + \" \" + Duration.daysBetween(a, b) + \" \" + Duration.hoursBetween(a, b) + \" \" + Duration.minutesBetween(a, b));\n"
            + "println(Duration.monthsBetween(b, a) + \" \" + Duration.secondsBetween(a, b) + \" \" + Duration.compare(a, b) + \" \" + Duration.between(a, b));\n"
            + "DatatypeFactory f = DatatypeFactory.newInstance();\n"
            + "XMLGregorianCalendar x = f.newXMLGregorianCalendar(\"2020-06-15T00:00:00Z\"); XMLGregorianCalendar y = f.newXMLGregorianCalendar(\"2022-06-15T06:00:00Z\");\n"
            + "println(Duration.yearsBetween(x, y) + \" \" + Duration.monthsBetween(x, b) + \" \" + Duration.daysBetween(a, y)"
            + " + \" \" + Duration.hoursBetween(x, y) + \" \" + Duration.millisecondsBetween(b, x) + \" \" + Duration.between(y, x));\n"
            + "CurrentDate cd = new CurrentDate(); cd.setDate(a); cd.setDate(b); cd.setDate(a); println(Duration.daysBetween(a, cd.getDate()));\n"
            + "println(Duration.divide(Duration.fromString(\"P3D\"), 3) + \" \" + Duration.divide(Duration.fromString(\"PT3H\"), 3)"
            + " + \" \" + Duration.divide(Duration.fromString(\"P1D\"), 0.1) + \" \" + Duration.divide(Duration.fromString(\"P1Y\"), 3));\n"
            + "println(Duration.ratio(Duration.fromString(\"P1M\"), Duration.fromString(\"P3M\"))"
            + " + \" \" + Duration.ratio(Duration.fromString(\"PT1H\"), Duration.fromString(\"PT3H\")));");
        // The XML dates are two years and 6 hours apart: 730 days and 730 * 24 + 6 = 17526 hours.
        // Setting a, b, then a on a CurrentDate leaves b, so daysBetween is 259. P1Y divided by 3
        // is four months, and P1D divided by 0.1 is P10D.
        assertEquals(Engines.lines("0 8 37 259 6228 373710", "-8 22422600 -1 P259DT12H30M0S",
            "2 8 730 17526 -22422600000 -P730DT6H0M0S", "259", "P1D PT1H P10D P0Y4M",
            "0.3333333333333333 0.3333333333333333"), out);
    }
}
