package oracle.rules.rl.aggregates;

import java.io.Serializable;

import oracle.rules.rl.IncrementalAggregate;

/**
 * The sum aggregate over integral values, as a Long; 0 for the empty set.
 */
public class SumLong implements IncrementalAggregate, Serializable {
    private long sum;

    public void initialize() {
        sum = 0;
    }

    public void add(long value) {
        // Wraps on overflow: Long.MAX_VALUE + 1 gives Long.MIN_VALUE. Removing the same value
        // restores the sum, since wrapping arithmetic is reversible.
        sum += value;
    }

    public void remove(long value) {
        sum -= value;
    }

    public Object getResult() {
        return Long.valueOf(sum);
    }

    public boolean isValid() {
        return true;
    }
}
