/*
 * Implements floating-point subtraction over one or more operands. The first operand at position 1
 * is the starting value, each later operand is subtracted in turn, and the result goes to
 * resultValue.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

class RLSubFP
    extends RLFPOp
    implements Userfunction
{
    RLSubFP(int which)
    {
        super(which);
    }
    
    final static String[] names = new String[]
    {
        "rl-subFloat",
        "rl-subDouble"
    };

    public String getName()
    {
        return names[which];
    }

    public Value call(ValueVector args, RTCtx ctx) throws RLException
    {
        // Subtraction runs left to right, so operands 10, 3, 2 give 5.0; a single operand is
        // returned unchanged.
        double val = args.get(1).resolveValue(ctx).numericValue(ctx);
        for (int i = 2, n = args.size(); i < n; i++)
            val = val - args.get(i).resolveValue(ctx).numericValue(ctx);
        return resultValue(val);
    }
}
