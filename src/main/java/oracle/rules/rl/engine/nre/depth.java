package oracle.rules.rl.engine.nre;

import java.io.Serializable;

import oracle.rules.rl.engine.shrt.Strategy;

/**
 * Glue between NRE Activations and the depth strategy.
 *
 * depth: salience order, newest facts first, remaining tie by rule number.
 */
class depth implements Strategy, Serializable {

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
            return s2 - s1;     /* higher priority first */

        // Newest facts first.
        FactTuple ft1 = ((Activation) xa1).getFactTuple();
        FactTuple ft2 = ((Activation) xa2).getFactTuple();
        // b1 - a1 pops the newest tuple first; for example, times 3 and 7 give 4, so xa2 goes
        // first.
        int a1 = ft1.getTime();
        int b1 = ft2.getTime();
        if (a1 != b1)
            return b1 - a1;

        // On tie, order by total times.
        a1 = ft1.getTotalTime();
        b1 = ft2.getTotalTime();
        if (b1 != a1)
            return b1 - a1;

        // On tie, order by rule number.
        NRRule r1 = ((Activation) xa1).getRule();
        NRRule r2 = ((Activation) xa2).getRule();
        return r1.getRuleNumber() - r2.getRuleNumber();
    }

    public String getName() {
        return "depth";
    }
}
