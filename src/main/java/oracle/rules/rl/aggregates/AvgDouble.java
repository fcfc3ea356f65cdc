package oracle.rules.rl.aggregates;

import java.io.Serializable;

import oracle.rules.rl.IncrementalAggregate;

/**
 * The average aggregate over floating point values, as a Double; there is none for the empty
 * set.
 */
public class AvgDouble implements IncrementalAggregate, Serializable {
    private double sum;
    private long count;

    public void initialize() {
        sum = 0;
        count = 0;
    }

    public void add(double value) {
        sum += value;
        count++;
    }

    public void remove(double value) {
        // Removing does not undo rounding. Adding 0.1 and 0.2, then removing 0.1, leaves
        // 0.20000000000000004.
        sum -= value;
        count--;
    }

    public Object getResult() {
        // With count 0 this gives NaN (0/0), not an exception.
        return Double.valueOf(sum / count);
    }

    public boolean isValid() {
        return count > 0;
    }
}
