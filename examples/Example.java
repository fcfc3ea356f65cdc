/*
 * Runs one ruleset under three engine setups (Rete with byte code, and NRE with and without it)
 * and prints each run's output under a label. The rule prints only items above 10, so of the
 * asserted 5, 20 and 30 it prints 20 and 30.
 */
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import oracle.rules.rl.RuleSession;

/** Runs a first ruleset on each engine and shows what its rule printed. */
public class Example {
    public static void main(String[] args) throws Exception {
        String ruleset =
              "class Item { int value; }\n"
            + "rule big { if (fact Item i && i.value > 10) { println(\"value \" + i.value); } }\n"
            + "assert(new Item(value: 5)); assert(new Item(value: 20)); assert(new Item(value: 30));\n"
            + "run();\n";
        // Each row is an algorithm followed by a byte-code flag, read below as engine[0] and
        // engine[1].
        Object[][] engines = { {RuleSession.ALGORITHM_RETE, true}, {RuleSession.ALGORITHM_NRE, true},
                               {RuleSession.ALGORITHM_NRE, false} };
        for (Object[] engine : engines) {
            Map<String, Object> config = new HashMap<String, Object>();
            config.put(RuleSession.CFG_ALGORITHM, engine[0]);
            config.put(RuleSession.CFG_GENERATE_BYTE_CODE, engine[1]);
            RuleSession session = new RuleSession(config);
            StringWriter out = new StringWriter();
            // A new StringWriter for each session keeps each engine's output apart until it is
            // printed.
            session.setOutputWriter(new PrintWriter(out));
            session.executeRuleset(ruleset);
            System.out.print((engine[0].equals(RuleSession.ALGORITHM_RETE) ? "Rete" : "NRE, byte code " + engine[1])
                + ":\n" + out);
        }
    }
}
