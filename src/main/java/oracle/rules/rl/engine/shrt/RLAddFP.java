/*
 * Floating-point addition for the float and double variants: all arguments are summed as doubles,
 * and resultValue converts the total to the variant's type.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

class RLAddFP extends RLFPOp
  implements Userfunction
{

  RLAddFP(int fp)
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
    double sum = 0.0;
    int max = args.size();
    // With no arguments the sum stays 0.0.
    for (int i = 1; i < max; i++)
    {
      Value next = args.get(i).resolveValue(ctx);
      sum += next.numericValue(ctx);
    }

    return resultValue(sum);
  }

  static final String names[] = {
    "rl-addFloat", "rl-addDouble"
  };

}
