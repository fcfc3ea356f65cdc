package oracle.rules.rl.aggregates;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;

import oracle.rules.rl.IncrementalAggregate;

/**
 * The average aggregate over BigDecimal values, null values left out, as a BigDecimal to 34
 * significant digits (a quotient such as 1/3 has no exact decimal form); there is none for the
 * empty set.
 */
public class AvgBigDecimal implements IncrementalAggregate, Serializable {
    private BigDecimal sum;
    private long count;

    public void initialize() {
        sum = BigDecimal.ZERO;
        count = 0;
    }

    public void add(BigDecimal value) {
        if (value != null) {
            sum = sum.add(value);
            count++;
        }
    }

    public void remove(BigDecimal value) {
        if (value != null) {
            sum = sum.subtract(value);
            count--;
        }
    }

    public Object getResult() {
        // DECIMAL128 rounds half-even to 34 digits. Without a MathContext, 1/3 would throw
        // ArithmeticException; with it, sum 1 and count 3 give
        // 0.3333333333333333333333333333333333.
        return sum.divide(BigDecimal.valueOf(count), MathContext.DECIMAL128);
    }

    public boolean isValid() {
        return count > 0;
    }
}
