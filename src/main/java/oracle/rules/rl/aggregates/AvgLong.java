package oracle.rules.rl.aggregates;

import java.io.Serializable;

import oracle.rules.rl.IncrementalAggregate;

/**
 * The average aggregate over integral values, as a Double; there is none for the empty set.
 */
public class AvgLong implements IncrementalAggregate, Serializable {
    private long sum;
    private long count;

    public void initialize() {
        sum = 0;
        count = 0;
    }

    public void add(long value) {
        // Long addition wraps silently on overflow.
        sum += value;
        count++;
    }

    public void remove(long value) {
        sum -= value;
        count--;
    }

    public Object getResult() {
        // The cast comes before the division so the fraction is kept: sum 7 and count 2 give 3.5,
        // not 3.
        return Double.valueOf((double) sum / count);
    }

    public boolean isValid() {
        return count > 0;
    }
}
