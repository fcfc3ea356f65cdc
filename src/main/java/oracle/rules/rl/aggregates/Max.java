package oracle.rules.rl.aggregates;

import java.io.Serializable;
import java.util.TreeMap;

import oracle.rules.rl.IncrementalAggregate;

/**
 * The maximum aggregate over Comparable values (primitive values come boxed), null values left
 * out; there is none for the empty set. The values are kept with their counts, so removing a
 * value that is the maximum gives the next one.
 */
public class Max implements IncrementalAggregate, Serializable {
    private TreeMap<Object, Integer> counts = new TreeMap<Object, Integer>();

    public void initialize() {
        counts.clear();
    }

    public void add(Object value) {
        if (value != null) {
            Integer count = counts.get(value);
            counts.put(value, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
        }
    }

    public void remove(Object value) {
        if (value != null) {
            Integer count = counts.get(value);
            if (count != null) {
                if (count.intValue() == 1) {
                    counts.remove(value);
                } else {
                    counts.put(value, Integer.valueOf(count.intValue() - 1));
                }
            }
        }
    }

    public Object getResult() {
        return counts.lastKey();
    }

    public boolean isValid() {
        return !counts.isEmpty();
    }
}
