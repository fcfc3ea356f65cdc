package oracle.rules.rl.aggregates;

import java.io.Serializable;
import java.math.BigInteger;

import oracle.rules.rl.IncrementalAggregate;

/**
 * The average aggregate over BigInteger values, null values left out, as a BigInteger rounded
 * toward zero; there is none for the empty set.
 */
public class AvgBigInteger implements IncrementalAggregate, Serializable {
    private BigInteger sum;
    private long count;

    public void initialize() {
        sum = BigInteger.ZERO;
        count = 0;
    }

    public void add(BigInteger value) {
        if (value != null) {
            sum = sum.add(value);
            count++;
        }
    }

    public void remove(BigInteger value) {
        if (value != null) {
            sum = sum.subtract(value);
            count--;
        }
    }

    public Object getResult() {
        // BigInteger.divide truncates toward zero: sum -7 and count 2 give -3, not -4. With count
        // 0 it throws ArithmeticException, so read the result only when isValid is true.
        return sum.divide(BigInteger.valueOf(count));
    }

    public boolean isValid() {
        return count > 0;
    }
}
