package oracle.rules.rl.engine.nre;

import java.io.Serializable;

import oracle.rules.rl.engine.shrt.Strategy;

/**
 * Glue between NRE Activations and the breadth strategy.
 *
 * breadth: salience order, earliest facts first, remaining tie by rule number.
 * It reads the activations through the accessors of depth.
 */
public class breadth extends depth implements Strategy, Serializable {

    /**
     * A negative result pops xa1 first.
     */
    public int compare(
            oracle.rules.rl.engine.shrt.Activation xa1,
            oracle.rules.rl.engine.shrt.Activation xa2) {

        // Salience - higher number pops first.
        int s1 = xa1.getPriority();
        int s2 = xa2.getPriority();
        if (s1 != s2)
            return Integer.compare(s2, s1);     /* higher priority first */

        // Earliest facts first.
        // Smaller time means an older tuple, so a1 - b1 pops earlier facts first; for example,
        // times 3 and 7 give -4, so xa1 goes first.
        int a1 = getTime(xa1);
        int b1 = getTime(xa2);
        if (a1 != b1)
            return a1 - b1;

        // On tie, order by total times.
        a1 = getTotalTime(xa1);
        b1 = getTotalTime(xa2);
        if (b1 != a1)
            return a1 - b1;

        // On tie, order by rule number.
        // The final tie-break puts the lower rule number first, the same as in depth.
        return getRuleNumber(xa1) - getRuleNumber(xa2);
    }

    public String getName() {
        return "breadth";
    }
}
