/*
 * Integer addition for the byte, short, int, long and char variants, accumulating in a long and
 * leaving the narrowing to resultValue.
 */
package oracle.rules.rl.engine.shrt;

import oracle.rules.rl.exceptions.RLException;

class RLAddIntegral extends RLIntegralOp
  implements Userfunction
{

  RLAddIntegral(int int_type)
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
    long sum = 0L;
    int max = args.size();
    for (int i = 1; i < max; i++)
    {
      Value next = args.get(i).resolveValue(ctx);
      // For the int variant, 2147483647 plus 1 is 2147483648 here and becomes -2147483648 after
      // the int cast in resultValue.
      sum += next.longValue(ctx);
    }

    return resultValue(sum);
  }

  static final String names[] = {
    "rl-addByte", "rl-addShort", "rl-addInt", "rl-addLong", "rl-addChar"
  };

}
