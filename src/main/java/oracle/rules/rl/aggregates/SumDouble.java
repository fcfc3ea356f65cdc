package oracle.rules.rl.aggregates;

import java.io.Serializable;

import oracle.rules.rl.IncrementalAggregate;

/**
 * The sum aggregate over floating point values, as a Double; 0 for the empty set.
 */
public class SumDouble implements IncrementalAggregate, Serializable {
    private double sum;

    public void initialize() {
        sum = 0;
    }

    public void add(double value) {
        // Adding Infinity and then removing it leaves NaN, since Infinity - Infinity is NaN.
        sum += value;
    }

    public void remove(double value) {
        sum -= value;
    }

    public Object getResult() {
        return Double.valueOf(sum);
    }

    public boolean isValid() {
        return true;
    }
}
