package oracle.rules.rl.aggregates;

import java.io.Serializable;
import java.util.TreeMap;

import oracle.rules.rl.IncrementalAggregate;

/**
 * The part that Min and Max share: the Comparable values added (primitive values come boxed),
 * null values left out, kept in order with their counts, so removing the least or greatest value
 * leaves the next one. There is no result for the empty set. Neither extends the other: the
 * analyzer makes an aggregate class a fact class, and a superclass of a fact class cannot be one.
 */
public abstract class Extremum implements IncrementalAggregate, Serializable {
    /** The values and how often each was added. */
    TreeMap<Object, Integer> counts = new TreeMap<Object, Integer>();

    public void initialize() {
        counts.clear();
    }

    public void add(Object value) {
        if (value != null) {
            // TreeMap uses natural ordering, so all values must be mutually Comparable; mixing
            // Integer and Long throws ClassCastException. Keys compare by compareTo, so BigDecimal
            // 1.0 and 1.00 share one entry.
            Integer count = counts.get(value);
            counts.put(value, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
        }
    }

    public void remove(Object value) {
        if (value != null) {
            Integer count = counts.get(value);
            // A value that was never added is ignored, so no count goes negative.
            if (count != null) {
                if (count.intValue() == 1) {
                    counts.remove(value);
                } else {
                    counts.put(value, Integer.valueOf(count.intValue() - 1));
                }
            }
        }
    }

    public boolean isValid() {
        // getResult uses firstKey or lastKey, which throw NoSuchElementException on an empty map.
        return !counts.isEmpty();
    }
}
