/*
 * Calls RL functions and built-ins from Java through the RuleSession call methods and checks the
 * results, the overload chosen and the error types, once for each Engines value. FUNCTIONS holds
 * shared declarations that several tests extend and load through Session.run; another test freezes
 * its own functions with frozenSession. The tests then call rs directly, and errors thrown inside
 * RL functions are checked for their Java cause and for the order of the RL stack trace.
 */
package oracle.rules.rl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import oracle.rules.rl.exceptions.InvocationException;
import oracle.rules.rl.exceptions.RLException;
import oracle.rules.rl.exceptions.UndefinedException;

/** RL functions and built-ins called from Java, the overload chosen by the argument types. */
class CallFunctionTest {

    /** A Java class for the array overload. */
    public static class Bean {
    }

    /**
     * P is public and mk builds one, so Java gets an RLObject back that it can assert; rule seen
     * prints the a of each P fact it fires on.
     */
    private static final String FUNCTIONS =
        "public class P { public int a; }\n"
        + "function hello() returns String { return \"hi\"; }\n"
        + "function add(int x, int y, String s) returns String { return s + (x + y); }\n"
        + "function mk(int a) returns P { return new P(a: a); }\n"
        + "function pair() returns int[] { return new int[] {1, 2}; }\n"
        + "rule seen { if (fact P p) { println(\"seen \" + p.a); } }\n";

    @ParameterizedTest
    @EnumSource(Engines.class)
    void callsFunctionsAndBuiltins(Engines engine) throws Exception {
        Engines.Session s = engine.session();
        s.run(FUNCTIONS);
        RuleSession rs = s.rs;
        assertEquals("hi", rs.callFunction("hello"));
        // The call forms take the arguments one by one, as an array or as a list; each time add
        // sums the two ints after the prefix s, giving s3, s7 and s9.
        assertEquals("s3", rs.callFunctionWithArguments("add", 1, 2, "s"));
        assertEquals("s7", rs.callFunctionWithArgumentArray("add", new Object[] {3, 4, "s"}));
        assertEquals("s9", rs.callFunctionWithArgumentList("add", Arrays.asList(4, 5, "s")));
        assertArrayEquals(new int[] {1, 2}, (int[]) rs.callFunction("pair"));
        // mk returns the RL instance itself, which is cast to RLObject.
        RLObject p = (RLObject) rs.callFunctionWithArgument("mk", 5);
        RLObject gone = (RLObject) rs.callFunctionWithArgument("mk", 6);

        rs.callFunctionWithArgument("assert", p);
        rs.callFunctionWithArgument("assert", gone);
        // Retracting gone leaves only p, so run fires seen once and returns 1.
        rs.callFunctionWithArgument("retract", gone);
        rs.callFunctionWithArgument("pushRuleset", "main");
        assertEquals(1, rs.callFunction("run"));
        // The output buffer was emptied when FUNCTIONS ran, so only the line from the firing
        // remains.
        assertEquals("seen 5\n", s.output());
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void overloadChosenByArgumentTypes(Engines engine) throws Exception {
        Engines.Session s = engine.session();
        s.run(FUNCTIONS
            + "function f(int x) returns String { return \"int\"; }\n"
            + "function f(Integer x) returns String { return \"Integer\"; }\n"
            + "function f(long x) returns String { return \"long\"; }\n"
            + "function f(String x) returns String { return \"String\"; }\n"
            + "function f(int[] x) returns String { return \"int[]\"; }\n"
            + "function f(oracle.rules.rl.CallFunctionTest$Bean[] x) returns String { return \"Bean[]\"; }\n"
            + "function f(P x) returns String { return \"P \" + x.a; }\n"
            + "function w(Integer x) returns int { return x.intValue() + 1; }\n"
            + "function k(Integer x, int y) returns String { return \"Integer,int\"; }\n");
        RuleSession rs = s.rs;
        // An Integer 5 selects f(int) over f(Integer), and a Long selects f(long).
        assertEquals("int", rs.callFunctionWithArgument("f", 5));
        assertEquals("long", rs.callFunctionWithArgument("f", 5L));
        assertEquals("String", rs.callFunctionWithArgument("f", "5"));
        assertEquals("int[]", rs.callFunctionWithArgument("f", new int[] {5}));
        assertEquals("Bean[]", rs.callFunctionWithArgument("f", new Bean[] {new Bean()}));
        // The RLObject from mk selects f(P), which prints its a.
        assertEquals("P 4", rs.callFunctionWithArgument("f", rs.callFunctionWithArgument("mk", 4)));
        // boxed values are tried as primitive first, then as wrapper
        assertEquals(6, rs.callFunctionWithArgument("w", 5));
        // w has one overload, so the Integer 5 reaches it as Integer and returns 6; k takes the
        // first boxed argument as Integer and the second as int.
        assertEquals("Integer,int", rs.callFunctionWithArguments("k", 1, 2));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void boxedArgumentsWidenAndMixWithWrappers(Engines engine) throws Exception {
        RuleSession rs = engine.frozenSession(
            "function twiceL(long x) returns long { return 2 * x; }\n"
            + "function half(double x) returns double { return x / 2; }\n"
            + "function f(double d) returns String { return \"double \" + d; }\n"
            + "function mixed(int a, Integer b) returns int { return a + b.intValue(); }\n").rs;
        // An Integer widens to a long or a double parameter: 2 * 5 gives 10L and 7 / 2 gives 3.5.
        // A Long widens to double and prints as 5.0, and mixed adds 1 and 2 to get 3.
        assertEquals(10L, rs.callFunctionWithArgument("twiceL", 5));
        assertEquals(3.5, rs.callFunctionWithArgument("half", 7));
        assertEquals("double 5.0", rs.callFunctionWithArgument("f", 5L));
        assertEquals(3, rs.callFunctionWithArguments("mixed", 1, 2));
    }

    @ParameterizedTest
    @EnumSource(Engines.class)
    void errorPaths(Engines engine) throws Exception {
        Engines.Session s = engine.session();
        s.run(FUNCTIONS
            + "function boom(int x) returns int { if (x > 0) { throw new IllegalStateException(\"bad \" + x); } return x; }\n"
            + "function outer() returns int { return boom(3); }\n");
        RuleSession rs = s.rs;
        assertThrows(UndefinedException.class, () -> rs.callFunction("nosuch"));
        // Three strings fit no parameter list of add, and hello takes no arguments, so both calls
        // fail with InvocationException.
        assertThrows(InvocationException.class, () -> rs.callFunctionWithArguments("add", "a", "b", "c"));
        assertThrows(InvocationException.class, () -> rs.callFunctionWithArgument("hello", 1));

        // outer calls boom(3), which throws, and the IllegalStateException stays as the cause.
        RLException e = assertThrows(RLException.class, () -> rs.callFunction("outer"));
        assertEquals("bad 3", e.getCause().getMessage());
        StringWriter trace = new StringWriter();
        e.printRLStackTrace(new PrintWriter(trace));
        String t = trace.toString();
        // The RL trace lists the innermost function first, so boom appears before outer.
        assertTrue(t.indexOf("Function(boom)") >= 0 && t.indexOf("Function(boom)") < t.indexOf("Function(outer)"), t);
        // the session goes on after the exception
        assertEquals(0, rs.callFunctionWithArgument("boom", 0));
    }
}
