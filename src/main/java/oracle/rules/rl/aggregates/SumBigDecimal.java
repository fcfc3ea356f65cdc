/*
 * Totals the BigDecimal values the engine adds and subtracts those it removes; a null is skipped
 * both ways, so it never changes the sum.
 */
package oracle.rules.rl.aggregates;

import java.io.Serializable;
import java.math.BigDecimal;

import oracle.rules.rl.IncrementalAggregate;

/**
 * The sum aggregate over BigDecimal values, null values left out; 0 for the empty set.
 */
public class SumBigDecimal implements IncrementalAggregate, Serializable {
    private BigDecimal sum;

    /**
     * Sets sum, which is null until this call, so it must come before add and remove.
     */
    public void initialize() {
        sum = BigDecimal.ZERO;
    }

    public void add(BigDecimal value) {
        if (value != null) {
            sum = sum.add(value);
        }
    }

    public void remove(BigDecimal value) {
        if (value != null) {
            sum = sum.subtract(value);
        }
    }

    public Object getResult() {
        return sum;
    }

    /**
     * Valid even for the empty set, whose result is ZERO.
     */
    public boolean isValid() {
        return true;
    }
}
