/*
 * Implements integral negation. The operand at position 1 is read as a long and its negation is
 * passed to resultValue; which picks the name.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

class RLNegIntegral
    extends RLIntegralOp
    implements Userfunction
{
    RLNegIntegral(int which)
    {
        super(which);
    }
    
    final static String[] names = new String[]
    {
        "rl-negByte",
        "rl-negShort",
        "rl-negInt",
        "rl-negLong",
        "rl-negChar"
    };

    public String getName()
    {
        return names[which];
    }

    public Value call(ValueVector args, RTCtx ctx) throws RLException
    {
        long a = args.get(1).resolveValue(ctx).longValue(ctx); 
        // Negating Long.MIN_VALUE wraps back to Long.MIN_VALUE.
        return resultValue(-a);
    }
}
