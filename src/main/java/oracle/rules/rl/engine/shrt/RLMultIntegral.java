/*
 * Implements integral multiplication over any number of operands. Each argument from position 1
 * onward is read as a long and multiplied in, and the product is passed to resultValue.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

class RLMultIntegral
    extends RLIntegralOp
    implements Userfunction
{
    RLMultIntegral(int which)
    {
        super(which);
    }
    
    final static String[] names = new String[]
    {
        "rl-multByte",
        "rl-multShort",
        "rl-multInt",
        "rl-multLong",
        "rl-multChar"
    };

    public String getName()
    {
        return names[which];
    }

    public Value call(ValueVector args, RTCtx ctx) throws RLException
    {
        // Starting from 1 makes a call with no operands yield 1; long multiplication wraps on
        // overflow, so 2^62 * 4 gives 0.
        long val = 1l;
        for (int i = 1, n = args.size(); i < n; i++)
            val = val * args.get(i).resolveValue(ctx).longValue(ctx);
        return resultValue(val);
    }
}
