/*
 * Implements floating-point multiplication over any number of operands. Each argument from
 * position 1 onward is read as a double and multiplied in, and the product is handed to
 * resultValue.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

class RLMultFP
    extends RLFPOp
    implements Userfunction
{
    RLMultFP(int which)
    {
        super(which);
    }
    
    final static String[] names = new String[]
    {
        "rl-multFloat",
        "rl-multDouble"
    };

    public String getName()
    {
        return names[which];
    }

    public Value call(ValueVector args, RTCtx ctx) throws RLException
    {
        // Starting from 1.0 makes a call with no operands yield 1.0, the empty product.
        double val = 1.0d;
        for (int i = 1, n = args.size(); i < n; i++)
            val = val * args.get(i).resolveValue(ctx).numericValue(ctx);
        return resultValue(val);
    }
}
