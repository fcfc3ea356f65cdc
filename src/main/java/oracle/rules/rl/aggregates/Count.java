package oracle.rules.rl.aggregates;

import java.io.Serializable;

import oracle.rules.rl.IncrementalAggregate;

/**
 * The count aggregate: the number of matching facts, as a Long. It counts every value added,
 * null included, so it also counts facts when there is no expression.
 */
public class Count implements IncrementalAggregate, Serializable {
    private long count;

    public void initialize() {
        count = 0;
    }

    public void add(Object value) {
        // The value is ignored, so add and remove with any value, null included, only move the
        // count. Removes are not checked against adds.
        count++;
    }

    public void remove(Object value) {
        count--;
    }

    public Object getResult() {
        return Long.valueOf(count);
    }

    /**
     * A count is valid for the empty set too: it is 0.
     */
    public boolean isValid() {
        return true;
    }
}
