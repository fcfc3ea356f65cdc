/*
 * Implements floating-point negation. The single operand at position 1 is read as a double and its
 * negation is passed to resultValue; which picks one of the two names.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

class RLNegFP
    extends RLFPOp
    implements Userfunction
{
    RLNegFP(int which)
    {
        super(which);
    }
    
    final static String[] names = new String[]
    {
        "rl-negFloat",
        "rl-negDouble",
    };

    public String getName()
    {
        return names[which];
    }

    public Value call(ValueVector args, RTCtx ctx) throws RLException
    {
        double a = args.get(1).resolveValue(ctx).numericValue(ctx); 
        return resultValue(-a);
    }
}
