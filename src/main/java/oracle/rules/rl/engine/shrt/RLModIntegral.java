/*
 * Implements the integral remainder operators. call reads the operands at positions 1 and 2 as
 * longs, takes a % b and passes the result to resultValue; which selects the name from names.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

class RLModIntegral
    extends RLIntegralOp
    implements Userfunction
{
    RLModIntegral(int which)
    {
        super(which);
    }
    
    final static String[] names = new String[]
    {
        "rl-modByte",
        "rl-modShort",
        "rl-modInt",
        "rl-modLong",
        "rl-modChar"
    };

    public String getName()
    {
        return names[which];
    }

    public Value call(ValueVector args, RTCtx ctx) throws RLException
    {
        try
        {
            long a = args.get(1).resolveValue(ctx).longValue(ctx); 
            long b = args.get(2).resolveValue(ctx).longValue(ctx);
            // Java's % keeps the sign of the dividend, so -7 % 3 gives -1; a zero divisor throws
            // ArithmeticException, which is rethrown as the engine's arithmetic exception.
            long result = a % b;
            return resultValue(result);
        }
        catch (java.lang.ArithmeticException ae)
        {
            throw ctx.getExceptionFactory().createArithmeticException(ae);
        }
    } 
}
