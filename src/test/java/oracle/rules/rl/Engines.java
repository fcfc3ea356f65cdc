package oracle.rules.rl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.rules.rl.exceptions.RLException;

/**
 * The three engine settings every job runs on: Rete, and NRE with and without byte code.
 * A test takes one as its parameter (@ParameterizedTest @EnumSource(Engines.class)).
 */
public enum Engines {
    RETE(RuleSession.ALGORITHM_RETE, true),
    NRE_BYTE_CODE(RuleSession.ALGORITHM_NRE, true),
    NRE_INTERPRETED(RuleSession.ALGORITHM_NRE, false);

    private final int algorithm;
    private final boolean byteCode;

    Engines(int algorithm, boolean byteCode) {
        this.algorithm = algorithm;
        this.byteCode = byteCode;
    }

    /** A config map selecting this engine; callers may add more entries. */
    public Map<String, Object> config() {
        // A new map on each call, so callers can add entries without affecting other sessions.
        Map<String, Object> config = new HashMap<String, Object>();
        config.put(RuleSession.CFG_ALGORITHM, algorithm);
        config.put(RuleSession.CFG_GENERATE_BYTE_CODE, byteCode);
        return config;
    }

    /** A config map selecting this engine, with logging off (no timing lines in the output). */
    public Map<String, Object> quietConfig() {
        Map<String, Object> config = config();
        config.put(RuleSession.CFG_LOGGING, false);
        return config;
    }

    /** A new session on this engine whose output goes to a buffer. */
    public Session session() throws RLException {
        return new Session(new RuleSession(config()));
    }

    /** As session(), with logging off. */
    public Session quietSession() throws RLException {
        return new Session(new RuleSession(quietConfig()));
    }

    /** A session frozen after loading the rulesets (NRE generates byte code then), with logging off. */
    public Session frozenSession(String... rulesets) throws RLException {
        // Passing the rulesets to the constructor freezes the session.
        return new Session(new RuleSession(Arrays.asList(rulesets), quietConfig()));
    }

    /** The lines, each ended by a newline. */
    static String lines(String... lines) {
        // No lines give "", not a lone newline.
        return lines.length == 0 ? "" : String.join("\n", lines) + "\n";
    }

    /** The number of facts in working memory. */
    static int count(RuleSession rs) throws RLException {
        int n = 0;
        // The iterator is advanced in the loop header, so the body only counts.
        for (Iterator<?> it = rs.getFactObjects(); it.hasNext(); it.next()) {
            n++;
        }
        return n;
    }

    /** The lines of out, sorted, so that the firing order of equal rules does not matter. */
    static String sorted(String out) {
        // "".split("\n") returns one empty string, which would turn empty output into "\n".
        String[] lines = out.isEmpty() ? new String[0] : out.split("\n");
        Arrays.sort(lines);
        return lines(lines);
    }

    /** A rule session with its output collected. */
    public static class Session {
        public final RuleSession rs;
        private final StringWriter out = new StringWriter();

        public Session(RuleSession rs) {
            this.rs = rs;
            // All println output of the session goes to out.
            rs.setOutputWriter(new PrintWriter(out, true));
        }

        /** Runs RL text and returns what it printed. */
        public String run(String rl) throws RLException {
            rs.executeRuleset(rl);
            return output();
        }

        /** What was printed since the last call. */
        public String output() {
            String s = out.toString();
            // The buffer is cleared, so each call returns only what was printed since the previous
            // call.
            out.getBuffer().setLength(0);
            return s;
        }
    }
}
