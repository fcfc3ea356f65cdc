package oracle.rules.rl.aggregates;

/**
 * The maximum aggregate over Comparable values (primitive values come boxed), null values left
 * out; there is none for the empty set. Removing a value that is the maximum gives the next one.
 */
public class Max extends Extremum {

    public Object getResult() {
        // The greatest by compareTo. Among keys that compare equal, the first one added is kept.
        return counts.lastKey();
    }
}
