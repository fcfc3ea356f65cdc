/*
 * Base for numeric comparison functions that chain over their arguments. An operator code picks
 * the displayed name, and each subclass decides through computeNumeric whether one pair of values
 * satisfies its operator, while call walks the arguments left to right, comparing each with the
 * one before.
 */
package oracle.rules.rl.engine.shrt;

import java.io.Serializable;

import oracle.rules.rl.exceptions.RLException;

abstract class AbstractComparison
    implements Userfunction, Serializable
{

    protected static final int EQ = 1;
    protected static final int NE = 2;
    protected static final int LT = 3;
    protected static final int LE = 4;
    protected static final int GT = 5;
    protected static final int GE = 6;
    /**
     * Indexed by the operator codes above, so slot 0 is never picked by a valid code; EQ gives
     * "==" and GE gives ">=".
     */
    protected static final String comparisonOps[] = {
        "invalid op", "==", "!=", "<", "<=", ">", ">="
    };
    private int op;

    protected AbstractComparison(int op)
    {
        this.op = op;
    }

    public String getName()
    {
        return comparisonOps[op];
    }

    protected abstract boolean computeNumeric(Value value, Value value1)
        throws RLException;

    public Value call(ValueVector vv, RTCtx ctx)
        throws RLException
    {
        Value lastValue;
        // The for acts as an if: only the first argument is checked with isNumeric, and the body
        // always returns. For arguments 1, 2, 3 it runs computeNumeric(1,2), then
        // computeNumeric(2,3), and the first false pair returns FALSE. With a single argument the
        // inner loop never runs and the result is TRUE.
        for(lastValue = vv.get(1).resolveValue(ctx); lastValue.isNumeric(ctx);)
        {
            for(int i = 2; i < vv.size(); i++)
            {
                Value currentValue = vv.get(i).resolveValue(ctx);
                if(!computeNumeric(lastValue, currentValue))
                    return BooleanValue.FALSE;
                lastValue = currentValue;
            }

            return BooleanValue.TRUE;
        }

        // Reached only when the first argument is not numeric.
        throw new RuntimeException("Non-numeric in numeric comparison");
    }
}
