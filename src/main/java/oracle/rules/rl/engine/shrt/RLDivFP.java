/*
 * Floating-point division in double: slot 1 is the dividend, and each later argument divides the
 * running quotient in turn.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

class RLDivFP extends RLFPOp
  implements Userfunction
{

  RLDivFP(int fp)
  {
    super(fp);
  }

  public String getName()
  {
    return names[which];
  }

  public Value call(ValueVector args, RTCtx ctx)
    throws RLException
  {
    double quotient = args.get(1).resolveValue(ctx).numericValue(ctx);
    int max = args.size();
    // For 6, 2 and 3 the quotient is 6/2/3 = 1.0; dividing by zero gives an infinity or NaN, not
    // an exception.
    for (int i = 2; i < max; i++)
    {
      Value next = args.get(i).resolveValue(ctx);
      quotient /= next.numericValue(ctx);
    }

    return resultValue(quotient);
  }

  static final String names[] = {
    "rl-divFloat", "rl-divDouble"
  };

}
