/*
 * Keeps an exact BigInteger total that gains each added value and loses each removed one, ignoring
 * nulls, so adding 7 and 5 and then removing 7 leaves 5.
 */
package oracle.rules.rl.aggregates;

import java.io.Serializable;
import java.math.BigInteger;

import oracle.rules.rl.IncrementalAggregate;

/**
 * The sum aggregate over BigInteger values, null values left out; 0 for the empty set.
 */
public class SumBigInteger implements IncrementalAggregate, Serializable {
    private BigInteger sum;

    /**
     * Must run before add and remove, which need sum to be set.
     */
    public void initialize() {
        sum = BigInteger.ZERO;
    }

    public void add(BigInteger value) {
        if (value != null) {
            sum = sum.add(value);
        }
    }

    public void remove(BigInteger value) {
        if (value != null) {
            sum = sum.subtract(value);
        }
    }

    public Object getResult() {
        return sum;
    }

    /**
     * The empty set still has a result, BigInteger.ZERO.
     */
    public boolean isValid() {
        return true;
    }
}
