package oracle.rules.rl.aggregates;

/**
 * The minimum aggregate over Comparable values (primitive values come boxed), null values left
 * out; there is none for the empty set. Removing a value that is the minimum gives the next one.
 */
public class Min extends Extremum {

    public Object getResult() {
        // The least by compareTo. Among keys that compare equal, the first one added is kept.
        return counts.firstKey();
    }
}
