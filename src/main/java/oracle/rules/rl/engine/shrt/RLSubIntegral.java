/*
 * Implements integral subtraction over one or more operands. Operands from position 1 are read as
 * longs, each later one is subtracted from the running value, and the result is passed to
 * resultValue.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

class RLSubIntegral
    extends RLIntegralOp
    implements Userfunction
{
    RLSubIntegral(int which)
    {
        super(which);
    }
    
    final static String[] names = new String[]
    {
        "rl-subByte",
        "rl-subShort",
        "rl-subInt",
        "rl-subLong",
        "rl-subChar"
    };

    public String getName()
    {
        return names[which];
    }

    public Value call(ValueVector args, RTCtx ctx) throws RLException
    {
        // Subtraction runs left to right, so 10, 3, 2 gives 5; long subtraction wraps on overflow,
        // so Long.MIN_VALUE - 1 gives Long.MAX_VALUE.
        long val = args.get(1).resolveValue(ctx).longValue(ctx);
        for (int i = 2, n = args.size(); i < n; i++)
            val = val - args.get(i).resolveValue(ctx).longValue(ctx);
        return resultValue(val);
    }
}
