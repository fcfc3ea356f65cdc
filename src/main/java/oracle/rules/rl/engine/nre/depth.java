package oracle.rules.rl.engine.nre;

import java.io.Serializable;

import oracle.rules.rl.engine.shrt.Strategy;

/**
 * Glue between NRE Activations and the depth strategy.
 *
 * depth: salience order, newest facts first, remaining tie by rule number.
 * The Rete engine's depth reuses this order through the protected accessors.
 */
public class depth implements Strategy, Serializable {

    /**
     * Identical to breadth except that the two time comparisons are reversed.
     */
    public int compare(
            oracle.rules.rl.engine.shrt.Activation xa1,
            oracle.rules.rl.engine.shrt.Activation xa2) {

        // Salience - higher number pops first.
        int s1 = xa1.getPriority();
        int s2 = xa2.getPriority();
        if (s1 != s2)
            return Integer.compare(s2, s1);     /* higher priority first */

        // Newest facts first.
        // b1 - a1 pops the newest tuple first; for example, times 3 and 7 give 4, so xa2 goes
        // first.
        int a1 = getTime(xa1);
        int b1 = getTime(xa2);
        if (a1 != b1)
            return b1 - a1;

        // On tie, order by total times.
        a1 = getTotalTime(xa1);
        b1 = getTotalTime(xa2);
        if (b1 != a1)
            return b1 - a1;

        // On tie, order by rule number.
        return getRuleNumber(xa1) - getRuleNumber(xa2);
    }

    /** Time of the most recent fact of the activation. */
    protected int getTime(oracle.rules.rl.engine.shrt.Activation a) {
        return ((Activation) a).getFactTuple().getTime();
    }

    /** Sum of the times of the activation's facts. */
    protected int getTotalTime(oracle.rules.rl.engine.shrt.Activation a) {
        return ((Activation) a).getFactTuple().getTotalTime();
    }

    /** Number of the activation's rule, in order of definition. */
    protected int getRuleNumber(oracle.rules.rl.engine.shrt.Activation a) {
        return ((Activation) a).getRule().getRuleNumber();
    }

    public String getName() {
        return "depth";
    }
}
