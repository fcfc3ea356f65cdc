/*
 * Integer division over the five integral variants, dividing slot 1 by each later argument in turn
 * using long arithmetic.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

class RLDivIntegral extends RLIntegralOp
  implements Userfunction
{

  RLDivIntegral(int int_type)
  {
    super(int_type);
  }

  public String getName()
  {
    return names[which];
  }

  public Value call(ValueVector args, RTCtx ctx)
    throws RLException
  {
    try
    {
      long quotient = args.get(1).resolveValue(ctx).longValue(ctx);
      int max = args.size();
      for (int i = 2; i < max; i++)
      {
        Value next = args.get(i).resolveValue(ctx);
        // Long division truncates toward zero, so 7 divided by 2 gives 3 and -7 divided by 2 gives
        // -3.
        quotient /= next.longValue(ctx);
      }

      return resultValue(quotient);
    } catch (ArithmeticException e)
    {
      throw ctx.getExceptionFactory().createArithmeticException(e);
    }
  }

  static final String names[] = {
    "rl-divByte", "rl-divShort", "rl-divInt", "rl-divLong", "rl-divChar"
  };

}
