package oracle.rules.rl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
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
        Map<String, Object> config = new HashMap<String, Object>();
        config.put(RuleSession.CFG_ALGORITHM, algorithm);
        config.put(RuleSession.CFG_GENERATE_BYTE_CODE, byteCode);
        return config;
    }

    /** A new session on this engine whose output goes to a buffer. */
    public Session session() throws RLException {
        return new Session(new RuleSession(config()));
    }

    /** A rule session with its output collected. */
    public static class Session {
        public final RuleSession rs;
        private final StringWriter out = new StringWriter();

        public Session(RuleSession rs) {
            this.rs = rs;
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
            out.getBuffer().setLength(0);
            return s;
        }
    }
}
